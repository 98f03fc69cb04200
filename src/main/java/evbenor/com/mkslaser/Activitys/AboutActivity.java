/*
 * Shows the about screen: back navigation, a language picker, disclaimer and user agreement pages,
 * the cache size with a clear-cache dialog, and the app version. onCreate finds the views first,
 * then fills the language label from the "MKSLASER" preferences and the version from the package
 * info. Picking a language in the popup calls back into onItemClick, which saves the code,
 * switches the resource locale, closes every activity in AppContext.Activitylist and restarts at
 * MainActivity. The cache label is computed once at start and again after each confirmed clear.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.CacheUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.LanguagePopupWindow;
import evbenor.com.mkslaser.views.NormalDialog;

public class AboutActivity extends BaseActivity implements View.OnClickListener, OnRecyclerViewOnClickListener {
    //布局定义
    private View re_back_btn,language_btn,disclaimer_btn,useragreement_line,cache_btn;
    private TextView about_languageView,cache_textView,versionTextView;
    private LanguagePopupWindow languageWindow;//语言选择
    private View aboutView;
    private NormalDialog normalDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initUI must run before initResourse and setVersion, because both write into TextViews
        // that only initUI looks up.
        initUI();
        // Registering here lets AppContext.finishActivities close this screen when the language
        // changes.
        AppContext.Activitylist.add(this);
        initResourse();
        setVersion();
    }

    public void initUI() {
        re_back_btn=findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        //语言
        language_btn=findViewById(R.id.language_line);
        language_btn.setOnClickListener(this);
        //免责声明按钮点击
        disclaimer_btn=findViewById(R.id.disclaimer_line);
        disclaimer_btn.setOnClickListener(this);
        //用户协议
        useragreement_line=findViewById(R.id.useragreement_line);
        useragreement_line.setOnClickListener(this);
        //缓存大小
        cache_btn=findViewById(R.id.cache_line);
        cache_btn.setOnClickListener(this);

        cache_textView=findViewById(R.id.cache_line_size);
        // If the size cannot be computed, the stack trace is printed and the label keeps whatever
        // text the layout gave it.
        try {
            String total= CacheUtil.getTotalSize(this);
            cache_textView.setText(total);
        }catch (Exception e){
            e.printStackTrace();
        }

        about_languageView=findViewById(R.id.about_language);
        // The activity is the popup's item listener, so a chosen language arrives through
        // onItemClick(View, String, int).
        languageWindow = new LanguagePopupWindow(AboutActivity.this);
        languageWindow.setOnItemClickListener(AboutActivity.this);
        aboutView=findViewById(R.id.about_layout);
        versionTextView=findViewById(R.id.version_line);
    }
    private void  setVersion(){
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
            // A missing package entry is only logged, leaving the version label unchanged.
            versionTextView.setText(" V "+packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    //初始化资源
    private void initResourse(){
        // Reads the same file and key that saveLanguage writes; with nothing saved the default is
        // "", which falls through to the auto label.
        String language= getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).getString("LANGUAGE", "");
        Log.i("当前语言",language);
        if (language.equals("zh")){
            about_languageView.setText("中文");
        }else if (language.equals("en")){
            about_languageView.setText("English");
        }else if (language.equals("de")){
            about_languageView.setText("Deutsch");
        }else if (language.equals("es")){
            about_languageView.setText("Español");
        }else if(language.equals("fr")) {
            about_languageView.setText("Français");
        }else if(language.equals("it")) {
            about_languageView.setText("Italiano");
        }else if(language.equals("jp")) {
            about_languageView.setText("日本語");
        }else {
            about_languageView.setText(getResources().getString(R.string.language_auto));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.re_back_btn:{
                finish();
            }break;
            case R.id.language_line:{
                if (languageWindow != null) {
                    languageWindow.showPopupWindow(aboutView);
                }
            }break;
            case R.id.disclaimer_line:{   //免责声明
                Intent intent = new Intent(this, DisclaimerActivity.class);
                startActivity(intent);
            }break;
            case R.id.useragreement_line:{ //用户协议
                Intent intent = new Intent(this, UserAgreementActivity.class);
                startActivity(intent);
            }break;
            case R.id.cache_line:{
                normalDialog=ToolUtil.openDialog(this);
                normalDialog.setTitle(getResources().getString(R.string.clearCache_confirm));
                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                Point point=new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                // The dialog takes 90% of the display width and 40% of its height; on a 1080x1920
                // display that is 972x768 pixels.
                int dialogWidth=(int)(point.x*0.9F);
                int dialogHeight=(int)(point.y*0.4F);
                normalDialog.setSize(dialogWidth,dialogHeight);
                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                    @Override
                    public void Cancel() {
                        normalDialog.dismiss();
                    }

                    @Override
                    public void Other() {
                        // The dialog is dismissed before clearing, and the size is read again
                        // afterwards so the label shows the cache as it is after clearing.
                        normalDialog.dismiss();
                        CacheUtil.clearCache(AboutActivity.this);
                        try {
                            String total=CacheUtil.getTotalSize(AboutActivity.this);
                            cache_textView.setText(total);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                normalDialog.show();
            }
            break;
        }
    }
    //选择语言
    public void setLanguage(String language) {
        // The code is saved before the locale changes, so the label read by initResourse matches
        // the new language the next time this screen opens.
        saveLanguage(language);
        SharedPreferences spf = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = spf.edit();
        Resources resources =getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // ToolUtil.getLan receives the editor and returns the Locale applied to the shared
        // resource configuration.
        configuration.locale= ToolUtil.getLan(language,editor);
        resources.updateConfiguration(configuration, dm);
        languageWindow.dismiss();
        //重置语言，关闭已打开的界面，跳转至主界面
        AppContext.finishActivities();
        finish();
        Intent intentToowner=new Intent(this,MainActivity.class);
        startActivity(intentToowner);
    }

    private void saveLanguage(String language){
        SharedPreferences spfo = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spfo.edit();
        editor.putString("LANGUAGE",language);
        // commit writes synchronously, so the value is stored before the activities are torn down
        // and restarted.
        editor.commit();
    }
    @Override
    public void onItemClick(View view, String str, int position) {
        setLanguage(str);
    }

    /**
     * Only string items from the language popup are acted on; this overload and the next do
     * nothing here.
     */
    @Override
    public void onItemClick(View view, FileInfo fileInfo, int position) {

    }

    @Override
    public void onItemClick(View view, PrinterFiles infos, int position) {

    }

}
