package evbenor.com.mkslaser.Utils;

import android.widget.CheckBox;

import java.util.List;

/**
 * Lets a list of check boxes act as one radio group; each box is named by its layout tag.
 */
public class CheckBoxUtil {

    public static void unCheck(List<CheckBox> checkBoxes) {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setChecked(false);
        }
    }

    /** Checks the box whose tag equals tag and unchecks the others. */
    public static void checkOne(List<CheckBox> checkBoxes, String tag) {
        for (CheckBox checkBox : checkBoxes) {
            // tag must not be null. A box without a tag reads as "null" and matches only that
            // text.
            checkBox.setChecked(tag.equals(String.valueOf(checkBox.getTag())));
        }
    }

    /** Tag of the first checked box, or "" when none is checked. */
    public static String getOne(List<CheckBox> checkBoxes) {
        for (CheckBox checkBox : checkBoxes) {
            // With several boxes checked, list order decides which tag is returned.
            if (checkBox.isChecked()) {
                return String.valueOf(checkBox.getTag());
            }
        }
        return "";
    }
}
