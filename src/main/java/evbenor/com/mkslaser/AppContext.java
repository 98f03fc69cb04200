/*
 * Sets up process-wide state when the application starts: the Bluetooth manager is built with
 * background delivery, the instance and application context are stored, and lifecycle callbacks
 * are registered. Those callbacks mark the Netty client as backgrounded whenever any activity
 * pauses and as foregrounded when one resumes. Static helpers give a lazily created thread pool
 * for printing, a status-bar colour setter, language lookups and finishActivities, which closes
 * the activities that registered themselves in Activitylist.
 */
package evbenor.com.mkslaser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.commons.base.AppHolder;
import cn.wandersnail.commons.poster.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import evbenor.com.mkslaser.netty.NettyClient;

/**
 * Application subclass that holds the process-wide instance, the application context and the list
 * of activities that finishActivities closes.
 */
public class AppContext extends Application {
    private static AppContext ourInstance;
    private static ExecutorService FULL_TASK_EXECUTOR;
    /**
     * Activities add themselves here; it keeps references to them until finishActivities clears
     * it.
     */
    public static List<Activity> Activitylist=new ArrayList<>();
    private static Context mContext;
    public static AppContext getInstance() {
        // ourInstance is set only partway through onCreate, so any call made before that point,
        // including one made during the Bluetooth setup, throws.
        if(null == ourInstance) {
            throw new IllegalStateException("Application not created yet!");
        } else {
            return ourInstance;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        AppHolder.initialize(this);
        BTManager.getBuilder()
                .setObserveAnnotationRequired(false)
                .setMethodDefaultThreadMode(ThreadMode.BACKGROUND)
                .build().initialize(this);
        ourInstance = this;
        Log.i("AppContext----", "onCreate---");
        getLanguage();
        ourInstance.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.i("onActivityCreated------","---------");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.i("onActivityStarted------","---------");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.i("onActivityResumed------","---------");
                // Moving between activities pauses the old one before resuming the new, so the
                // flag goes true and then back to false; it stays true only when nothing resumes.
                NettyClient.getInstance().setIsBackground(false);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.i("onActivityPaused------","---------");
                NettyClient.getInstance().setIsBackground(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.i("onActivityStopped------","---------");

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.i("SaveInstanceSt-","---------");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.i("onDestroyed------","---------");
            }
        });

    }
    /**
     * 设置状态栏颜色
     */
    public static void setWindowStatusBarColor(Activity activity, int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                //由窗口绘制状态栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // color is a resource id, resolved here to a colour value; the whole change is
                // skipped below API 21.
                window.setStatusBarColor(activity.getResources().getColor(color));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 打印图片的线程池
     */
    public static ExecutorService getPrintTask(){
        if(FULL_TASK_EXECUTOR==null){
            // Created on first use and reused afterwards; a cached pool starts new threads as
            // tasks need them and reuses idle ones.
            FULL_TASK_EXECUTOR= Executors.newCachedThreadPool();
        }
        return FULL_TASK_EXECUTOR;
    }
    //上次使用的语言
    public String getLanguage(){
        // Reads the "LANGUAGES" file, returning "" when no value is stored.
        return getSharedPreferences("LANGUAGES", Context.MODE_MULTI_PROCESS).getString("LANGUAGE", "");
    }
    //获取系统语言
    public String getSysLanguage(){
        String lan=null;
        // Only a language containing "zh" maps to "zh_CN"; anything else, for example "de", yields
        // "en_US".
        if(getResources().getConfiguration().locale.getLanguage().contains("zh")){
            lan="zh_CN";
        }else {
            lan="en_US";
        }
        return lan;
    }

    public static void finishActivities(){
        for (Activity s:Activitylist){
            s.finish();
        }
        // Each activity is finished before the list is emptied, so later registrations start from
        // an empty list.
        Activitylist.clear();
    }

    public static Context getContext() {
        // Returns null until onCreate has run.
        return mContext;
    }
}
