/*
 * Shows the details of the plug that PlugManager holds as selected, and closes at once if there is
 * none. All UI refreshes go through handler messages: a pin switch change or a CUR_PLUG entities
 * event calls reloadPlug. reloadPlug hides the loading view, re-reads the selected plug and queues
 * initViews, which redraws every view from that plug. For a disabled plug, the submit button
 * starts installFromCloud and shows loading. For an enabled plug, it asks for confirmation and
 * then calls installFromAssets. The jump row looks up a plugin service by the plug id and sends it
 * an init action.
 */
package com.bradeno.manager1;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bradeno.interf.ContextWrapper;
import com.bradeno.interf.Interface;
import com.bradeno.interf.PlugInterface;
import com.bradeno.manager.R;
import com.bradeno.manager1.base.BaseActivity;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.component.PlugDetailHeadview;
import com.bradeno.manager1.component.SwitchButton;
import com.bradeno.manager1.component.TopBarView;
import com.bradeno.manager1.util.PluginManager;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.event.EventType;
import com.bradeno.manager1.plug.PlugItem;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * 功能详情
 */
public class PlugDetailActivity extends BaseActivity {
    private TopBarView topBar;
    private PlugDetailHeadview headView;
    private View jumpView;
    private TextView descView;
    private View updateSetView;
    private SwitchButton switchButton;
    private Button submitButton;

    /**
     * The plug on display, read from PlugManager's selection in onCreate and again in reloadPlug.
     * A null value makes initViews close the page.
     */
    private PlugItem plug;
    // 弹窗
    private TextView dialogTitle;
    private TextView dialogMessage;
    private Button positiveButton;
    private Button negativeButton;
    // 消息
    private final int MSG_SWITCH_CHANGED = 0x1001;
    private final int MSG_REFRESH_VIEWS = 0x1002;
    private final int MSG_INSTALL_PROGRESS = 0x1003;
    private final int MSG_RELOAD = 0x1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_detail);
        // 获取当前选择的功能
        plug = PlugManager.getInstance().getSelectedPlug();
        // With no selection there is nothing to show. handler stays null and no listener is
        // registered, which onDestroy checks for.
        if (plug == null) {
            finish();
        } else {
            // Field initializers run before onCreate, so the null initializer on handler further
            // down doesn't overwrite this assignment.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_SWITCH_CHANGED:
                            reloadPlug();
                            break;
                        case MSG_REFRESH_VIEWS:
                            initViews();
                            break;
                        case MSG_INSTALL_PROGRESS:
                            showLoading("");
                            break;
                        case MSG_RELOAD:
                            hideLoading();
                            break;
                        default:
                            break;
                    }
                }
            };
            initViews();
            // Registered only after the first initViews, because each event leads back to
            // initViews through reloadPlug and handler.
            EventBus.getInstance().addListener(eventListener);
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Also runs for every MSG_REFRESH_VIEWS, so it re-finds the views and re-attaches the
        // listeners each time. A plug that reloadPlug read as null closes the page here.
        if (plug == null) {
            finish();
        } else {
            topBar = (TopBarView) findViewById(R.id.topbar);
            topBar.setCenterText(plug.getDisplayName());
            topBar.getLeftBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlugDetailActivity.this.finish();
                }
            });

            headView = (PlugDetailHeadview) findViewById(R.id.plugDetailHeader);
            jumpView = findViewById(R.id.jump);
            descView = (TextView) findViewById(R.id.tv_desc);
            updateSetView = findViewById(R.id.updateSet);
            switchButton = (SwitchButton) findViewById(R.id.switchBtn);
            switchButton.setChecked(plug.isPinned(), false);
            switchButton.setOnCheckedChangeListener(checkedListener);
            submitButton = (Button) findViewById(R.id.submit);
            // Both branches set the button, the update settings row and the jump row, since the
            // same views are redrawn whenever the plug changes state.
            if (plug.isDisabled()) {// 没有启用
                submitButton.setSelected(true);
                updateSetView.setVisibility(View.GONE);
                jumpView.setVisibility(View.GONE);
                submitButton.setText("启用该功能");
            } else {
                submitButton.setText("停用");
                submitButton.setSelected(false);
                updateSetView.setVisibility(View.VISIBLE);
                jumpView.setVisibility(View.VISIBLE);
            }
            descView.setText(plug.getInfo());
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch is chosen at click time from the current plug field, which
                    // reloadPlug may have replaced since this listener was attached.
                    if (plug.isDisabled()) { // 启用
                        // installFromCloud holds the callback only by a WeakReference, so the page
                        // keeps it in installCallback until onFailed can run.
                        plug.installFromCloud(new WeakReference<PlugInterface.PluginInstallCallback>(installCallback = new PlugInterface.PluginInstallCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onDownloadProgress(long downloaded, long total) {
                            }

                            @Override
                            public void onFailed(String message) {
                                // Messages longer than 50 characters after trimming are replaced
                                // by the generic failure text. For example, a 120-character
                                // message shows the fallback, while a 10-character one is shown as
                                // it is.
                                PlugDetailActivity.this.showToast(TextUtils.getTrimmedLength(message) > 50 ? "功能启用失败"
                                        : message);
                            }
                        }));
                        // The loading view shown here stays up until reloadPlug sends MSG_RELOAD.
                        handler.sendEmptyMessage(MSG_INSTALL_PROGRESS);
                    } else { //停用
                        showDisableDialog();
                    }
                }
            });
            // A plug that can't jump has its jump row hidden, even if the enabled branch above
            // made it visible.
            if (plug.canJump()) {
                jumpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The service is looked up under the serviceName key by plug id. A null
                        // result does nothing, and any exception is only printed, so the page
                        // stays as it is.
                        Hashtable table = new Hashtable();
                        table.put("serviceName", plug.getPlugId());
                        try {
                            Interface mPlugIn = (Interface) PluginManager
                                    .getService(Interface.class, table);
                            if (mPlugIn != null) {
                                mPlugIn.doAction(plug.getPlugId(), "init",
                                        new ContextWrapper(PlugDetailActivity.this),
                                        1001,
                                        new Bundle());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                jumpView.setVisibility(View.GONE);
            }
            headView.setPlugInfo(plug);
        }

    }

    private EventBus.EventBusListener eventListener = new EventBus.EventBusListener() {
        @Override
        public void onEvent(EventType eventType, Object data) {
            switch (eventType) {
                case EVENT_TYPE_CUR_PLUG_ENTITIES_UPDATED:
                    reloadPlug();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The pinned flag is written at once, while the reload is queued on handler, so the page
     * redraws after this callback has returned.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(plug!=null){
                plug.setPinned(isChecked);
                handler.sendEmptyMessage(MSG_SWITCH_CHANGED);
            }
        }
    };

    private Handler handler = null;
    private PlugInterface.PluginInstallCallback installCallback;

    /**
     * 弹窗
     */
    private void showDisableDialog() {
        // Each call builds a new dialog and new view references. The dialog fields only point at
        // the latest dialog.
        View contentView = LayoutInflater.from(PlugDetailActivity.this)
                .inflate(R.layout.activity_update_notice, null);
        final Dialog dialog = new Dialog(PlugDetailActivity.this,
                R.style.dialog);
        dialog.setTitle(null);
        dialog.setContentView(contentView);
        dialogTitle = (TextView) contentView.findViewById(R.id.tv_title);
        dialogMessage = (TextView) contentView.findViewById(R.id.tv_message);
        positiveButton = (Button) contentView.findViewById(R.id.positiveBtn);
        negativeButton = (Button) contentView.findViewById(R.id.negetiveBtn);

        dialogTitle.setText("提醒");
        dialogMessage.setText("该功能停用后，将不在app上显示且无法使用，你也可以随时重新启用。");
        positiveButton.setText("确定");
        negativeButton.setText("取消");
        positiveButton.setSelected(true);
        negativeButton.setSelected(false);
        dialog.setCancelable(true); // 设置此对话框是否可以被取消
        // The back key can still cancel the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // No callback is supplied here, so this page learns the outcome only if
                // EVENT_TYPE_CUR_PLUG_ENTITIES_UPDATED arrives.
                plug.installFromAssets(new WeakReference<PlugInterface.PluginInstallCallback>(null));
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 未选中功能时 handler 没有创建
        if (handler != null) {
            // Drops any queued messages, so no initViews call or loading change runs against the
            // destroyed page.
            handler.removeCallbacksAndMessages(null);
            // Without this a later event would send the refresh messages again.
            EventBus.getInstance().removeListener(eventListener);
        }
    }

    /**
     * Messages are handled in the order they were sent, so loading is hidden before the views are
     * rebuilt from the freshly read plug. The plug is read on the caller's thread, while initViews
     * runs later on handler's thread.
     */
    private void reloadPlug() {
        // 关闭loading
        handler.sendEmptyMessage(MSG_RELOAD);
        // 刷新功能项
        plug = PlugManager.getInstance().getSelectedPlug();
        handler.sendEmptyMessage(MSG_REFRESH_VIEWS);

    }
}
