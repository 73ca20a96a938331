/*
 * Shows a plug-in update dialog in its own activity, in one of two modes picked by the "type"
 * extra. The two static launchers record the plug to update, launchUpdateNotice in the static
 * plugin field and launchUpdate as PlugManager's selected plug. After 300 ms each starts this
 * activity in a new task through the bundle context's Android context. onCreate routes to
 * showNoticeDialog, whose countdown installs automatically after five seconds, or to
 * showUpdateDialog, which waits for a choice and stops the plug's bundle if declined. Either
 * install finishes the activity on success or failure and asks, 300 ms later, for the plug to be
 * started.
 */
package com.bradeno.manager1;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradeno.interf.PlugInterface;
import com.bradeno.manager.R;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.util.PluginManager;
import com.bradeno.manager1.plug.PlugItem;
import com.bradeno.manager1.base.BaseActivity;
import com.bradeno.manager1.bundle.TestBundle;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.osgi.framework.BundleException;

public class UpdateNoticeActivity extends BaseActivity {

    /**
     * Values of the "type" extra; onCreate compares the extra against them to choose a dialog.
     */
    private static final String TYPE_UPDATE_NOTICE = "TYPE_UPDATE_NOTICE";
    private static final String TYPE_UPDATE = "TYPE_UPDATE";
    /**
     * Shared by the static launcher and every instance: launchUpdateNotice fills it, and onCreate,
     * startInstall and the notice dialog read it. It is never reset to null, so it keeps the last
     * plug after the activity closes.
     */
    private static PlugItem plugin = null;

    public static void launchUpdateNotice(PlugItem item) {
        // A new item replaces the stored one only when none is stored or the stored plug reports
        // no update through hasUpdate(). Otherwise the call returns and nothing is launched, so a
        // second notice cannot displace one whose update is still reported.
        if (plugin == null || !plugin.hasUpdate()) {
            plugin = item;
            plugin.markPending();
        } else {
            return;
        }
        // The start is delayed 300 ms on the main looper. The static method has no activity of its
        // own, so it starts from the bundle context's Android context, which is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("type", TYPE_UPDATE_NOTICE);
                intent.setClassName(TestBundle.getBundleContext().getAndroidContext().getPackageName(), UpdateNoticeActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TestBundle.getBundleContext().getAndroidContext().startActivity(intent);
            }
        }, 300);
    }

    /**
     * Unlike launchUpdateNotice this never checks or sets the static plugin; the prompt works on
     * the plug it selects in PlugManager.
     */
    public static void launchUpdate(PlugItem item) {
        // The selection is stored before the delay. The prompt's install, cancel and decline
        // handlers read it back at the moment they run, so a later launchUpdate call changes which
        // plug those handlers act on.
        PlugManager.getInstance().setSelectedPlug(item);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("type", TYPE_UPDATE);
                intent.setClassName(TestBundle.getBundleContext().getAndroidContext().getPackageName(), UpdateNoticeActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TestBundle.getBundleContext().getAndroidContext().startActivity(intent);
            }
        }, 300);
    }

    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored plugin the notice would have nothing to name or install, so the
        // activity closes at once; the prompt needs none.
        if (plugin == null && !TextUtils.equals(getIntent().getStringExtra("type"), TYPE_UPDATE)) {
            finish();
        } else if (getIntent().hasExtra("type")) {
            if (TextUtils.equals(getIntent().getStringExtra("type"), TYPE_UPDATE_NOTICE)) {
                showNoticeDialog();
            } else if (TextUtils.equals(getIntent().getStringExtra("type"), TYPE_UPDATE)) {
                showUpdateDialog();
            }
        } else {
            // Without any type extra there is no mode to show.
            finish();
        }
    }

    /**
     * Installs the static plugin, not PlugManager's selection, and the toast names it before the
     * download starts. Both callbacks finish the activity, clear the pending mark set by
     * launchUpdateNotice, and schedule a start of the plug whether or not the install succeeded.
     */
    private void startInstall() {
        showToast(String.format("%s开始更新...", plugin.getDisplayName()));
        plugin.installFromCloud(new WeakReference<PlugInterface.PluginInstallCallback>(new PlugInterface.PluginInstallCallback() {
            @Override
            public void onDownloadProgress(long downLoadSize, long totalSize) {

            }

            @Override
            public void onSuccess() {
                showToast(String.format("%s更新成功", plugin.getDisplayName()));
                // The countdown and the positive button already call finish right after
                // startInstall, so this check skips a second finish when the callback arrives
                // later.
                if (!UpdateNoticeActivity.this.isFinishing())
                    finish();
                plugin.clearPending();
                // Scheduled through the static helper with the name taken now, so it still runs
                // after this activity is gone.
                ensurePluginStarted(plugin.getPlugName());
            }

            @Override
            public void onFailed(String error) {
                showToast(String.format("%s更新失败", plugin.getDisplayName()));
                if (!UpdateNoticeActivity.this.isFinishing())
                    finish();
                plugin.clearPending();
                ensurePluginStarted(plugin.getPlugName());
            }
        }));
    }

    private void showNoticeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_update_notice, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setTitle(null);
        dialog.setContentView(view);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        messageView = (TextView) view.findViewById(R.id.tv_message);
        positiveButton = (Button) view.findViewById(R.id.positiveBtn);
        negativeButton = (Button) view.findViewById(R.id.negetiveBtn);
        titleView.setText("提醒");
        messageView.setText(String.format("%s已更新,请点击确定进行更新。", plugin.getDisplayName()));
        positiveButton.setText("确定");
        negativeButton.setText("取消");
        positiveButton.setSelected(true);
        negativeButton.setSelected(false);
        // Counts down once per second and starts the update automatically at zero
        timer = new Timer();
        // Runs on the Timer's own thread, first after 1000 ms and then every 1000 ms. With
        // countdown starting at 5, ticks one to four show 4, 3, 2 and 1 on the button. The fifth
        // tick reaches 0, installs, stops the timer and finishes, about five seconds after the
        // dialog appears.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdown--;
                if (countdown <= 0) {
                    startInstall();
                    timer.cancel();
                    finish();
                } else {
                    // Views may only be touched on the UI thread, so the label update is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            positiveButton.setText("确定" + "(" + countdown + "秒后自动更新)");
                        }
                    });
                }
            }
        }, 1000, 1000);
        // Pressing back cancels the dialog, which stops the countdown and closes without
        // installing; touches outside the dialog are ignored.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timer.cancel();
                finish();
            }
        });
        dialog.show();
        // The timer is cancelled first so the countdown cannot start a second install.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                startInstall();
                finish();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                // Declining marks the plug pending again and leaves it in the static field; only
                // the install callbacks clear the mark.
                plugin.markPending();
                finish();
            }
        });
    }

    /**
     * Uses the same layout as the notice, but has no countdown and does not use the static plugin:
     * every action works on PlugManager's selected plug. Cancelling with back or pressing the
     * negative button stops that plug's bundle, and the positive button installs it.
     */
    private void showUpdateDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_update_notice, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setTitle(null);
        dialog.setContentView(view);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        messageView = (TextView) view.findViewById(R.id.tv_message);
        positiveButton = (Button) view.findViewById(R.id.positiveBtn);
        negativeButton = (Button) view.findViewById(R.id.negetiveBtn);
        titleView.setText("提醒");
        messageView.setText("该功能已更新，请点击确定进行更新。");
        positiveButton.setText("确定");
        negativeButton.setText("取消");
        positiveButton.setSelected(true);
        negativeButton.setSelected(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                // Does the same bundle lookup as stopPlugin, after finish has been requested.
                for (org.osgi.framework.Bundle bundle : TestBundle.getBundleContext().getBundles()) {
                    if (TextUtils.equals(PlugManager.getInstance().getSelectedPlug().getPlugName(), bundle.getName())) {
                        try {
                            bundle.stop();
                        } catch (BundleException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("开始更新...");
                // The callbacks call getSelectedPlug again when they fire, so they act on whatever
                // plug is selected at that time.
                PlugManager.getInstance().getSelectedPlug().installFromCloud(new WeakReference<PlugInterface.PluginInstallCallback>(new PlugInterface.PluginInstallCallback() {
                    @Override
                    public void onDownloadProgress(long downLoadSize, long totalSize) {

                    }

                    @Override
                    public void onSuccess() {
                        showToast("更新成功");
                        // Unlike startInstall there is no isFinishing check here, because the
                        // positive button does not finish the activity itself; this is the first
                        // finish on that path.
                        finish();
                        ensurePluginStarted(PlugManager.getInstance().getSelectedPlug().getPlugName());
                    }

                    @Override
                    public void onFailed(String error) {
                        showToast("更新失败:" + error);
                        finish();
                        ensurePluginStarted(PlugManager.getInstance().getSelectedPlug().getPlugName());
                    }
                }));
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // stopPlugin is static and reads PlugManager, so it can run after finish.
                stopPlugin();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown left running would install from the destroyed activity, and again from the
        // one that replaces it on rotation.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the close transition, and every path out of the
        // dialogs goes through this override.
        overridePendingTransition(0, 0);
    }

    private static void stopPlugin() {
        // Stops each bundle whose name equals the selected plug's name. A BundleException from one
        // bundle is printed, and the loop carries on with the rest.
        for (org.osgi.framework.Bundle bundle : TestBundle.getBundleContext().getBundles()) {
            if (TextUtils.equals(PlugManager.getInstance().getSelectedPlug().getPlugName(), bundle.getName())) {
                try {
                    bundle.stop();
                } catch (BundleException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void ensurePluginStarted(final String plugName) {
        // Posted 300 ms later on the main looper from a static method that takes only the name, so
        // it does not depend on the finished activity. Any exception from the start request is
        // printed and dropped.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PluginManager.getPlugInterface().makeSurePluginStarted(plugName);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 300);
    }

    /**
     * Belongs to each instance and is never reset. It is decremented on the timer thread and read
     * by the label update, and its starting value sets how many seconds the notice waits before
     * installing.
     */
    private int countdown = 5;
}
