/*
 * Header view for a plugin detail screen. The constructors inflate the plug_detail_head layout
 * into this RelativeLayout and look up its icon, name and status views once, and setPlugInfo then
 * fills those views from a PlugItem.
 */
package com.bradeno.manager1.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeno.manager.R;
import com.bradeno.manager1.component.image.ImageLoader;
import com.bradeno.manager1.plug.PlugItem;

public class PlugDetailHeadview extends RelativeLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView statusView;

    public PlugDetailHeadview(Context context) {
        this(context, null);
    }

    public PlugDetailHeadview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlugDetailHeadview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip onDraw by default, and clearing this flag lets this layout's own drawing
        // run.
        setWillNotDraw(false);
        LayoutInflater.from(context).inflate(R.layout.plug_detail_head, this, true);
        iconView = (ImageView) findViewById(R.id.plug_icon);
        nameView = (TextView) findViewById(R.id.tv_plug_name);
        statusView = (TextView) findViewById(R.id.tv_plug_status);
    }

    public void setPlugInfo(PlugItem plugItem) {
        // With no icon the ImageView is left unchanged rather than cleared.
        if (plugItem.getIcon() != null) {
            ImageLoader.getInstance().display(plugItem.getIcon(), iconView, true);
        }
        nameView.setText(plugItem.getDisplayName());
        // A new plug shows 未启用 (not enabled) and stays unselected, while any other shows 已启用
        // (enabled) and is selected, a state a selector drawable or color can react to.
        statusView.setText(plugItem.isNew() ? "未启用" : "已启用");
        statusView.setSelected(!plugItem.isNew());
    }
}
