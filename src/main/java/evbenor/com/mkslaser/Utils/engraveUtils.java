package evbenor.com.mkslaser.Utils;

import evbenor.com.mkslaser.Models.CommandSetInfo;

/**
 * Turns a CommandSetInfo into the text sent to the machine; "" means nothing is to be sent.
 */
public class engraveUtils {

    public static String string2Command(CommandSetInfo info) {
        String option = info.getOption();
        // Both null and unknown options give "".
        if (option == null) {
            return "";
        }
        switch (option) {
            case "x_add":
                return jog("X", "", info);
            case "x_sub":
                return jog("X", "-", info);
            case "y_add":
                return jog("Y", "", info);
            case "y_sub":
                return jog("Y", "-", info);
            case "checkAndEngraving":
                String name = info.getPrintFileName();
                if (name == null || name.isEmpty()) {
                    return "";
                }
                // The name goes after "/", so it is expected without a leading slash, as
                // PrinterFiles holds it.
                return "[ESP220]/" + name + "\n";
            case "power":
                // spindle override: 0x9A/0x9B +10/-10, 0x9C/0x9D +1/-1
                return override(info.getCurrentPower(), info.getPower(), '\u009A', '\u009B', '\u009C', '\u009D');
            case "workSpeed":
                // feed override: 0x91/0x92 +10/-10, 0x93/0x94 +1/-1
                return override(info.getCurrentSpeed(), info.getSpeed(), '\u0091', '\u0092', '\u0093', '\u0094');
        }
        return "";
    }

    // relative jog, e.g. "$J=G91 X-10 F1000\n"
    private static String jog(String axis, String sign, CommandSetInfo info) {
        // Distance and speed are inserted as given, without checks.
        return "$J=G91 " + axis + sign + info.getDistance() + " F" + info.getSpeed() + "\n";
    }

    /**
     * Realtime characters that move an override from the current percent to the asked one: steps of
     * 10 first, then steps of 1. An empty current percent counts as 100.
     */
    private static String override(String current, String asked, char add10, char sub10, char add1, char sub1) {
        // Percents may carry decimals; they are rounded first.
        int from = (current == null || current.trim().isEmpty()) ? 100 : Math.round(Float.parseFloat(current.trim()));
        // asked must be a number; null or other text throws here.
        int diff = Math.round(Float.parseFloat(asked.trim())) - from;
        StringBuilder sb = new StringBuilder();
        // E.g. from 100 to 87: diff -13 gives one sub10 and then three sub1.
        for (int i = 0; i < Math.abs(diff) / 10; i++) {
            sb.append(diff > 0 ? add10 : sub10);
        }
        for (int i = 0; i < Math.abs(diff) % 10; i++) {
            sb.append(diff > 0 ? add1 : sub1);
        }
        return sb.toString();
    }
}
