/*
 * Shows the plug list in two groups: enabled plugs first, then disabled plugs, each under its own
 * header row. The list is rebuilt from PlugManager twice: once in onCreate, and again whenever the
 * EventBus listener receives EVENT_TYPE_PLUG_ENTITIES_UPDATED. updateList builds a fresh list and
 * posts the swap to handler, so the adapter's backing list only changes in that posted runnable.
 * PlugListAdapter uses SectionItem rows as header markers. It gives each plug row a style from its
 * neighbours: first, middle, last or alone in its group. Tapping a plug row stores the plug as
 * PlugManager's selection and opens PlugDetailActivity, which reads that selection back.
 */
package com.bradeno.manager1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.interf.PlugInterface;
import com.bradeno.manager.R;
import com.bradeno.manager1.base.BaseActivity;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.component.TopBarView;
import com.bradeno.manager1.component.WalletItemLayout;
import com.bradeno.manager1.component.image.ImageLoader;
import com.bradeno.manager1.event.ActionType;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.event.EventType;
import com.bradeno.manager1.plug.PlugItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能管理
 */
public class MainActivity extends BaseActivity {
    private static String TAG = MainActivity.class.getSimpleName();

    private TopBarView topBar;
    private ListView listView;
    /**
     * Backing list the adapter reads. It holds the enabled header, the enabled showable plugs, the
     * disabled header, then the disabled showable plugs. Only the runnable that updateList posts
     * replaces its contents.
     */
    private List<PlugItem> plugs = new ArrayList<PlugItem>();
    /**
     * Created with the activity, so its posts run on the thread that built the activity, which
     * also owns listView and the adapter.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pluglist);
        // 初始化控件
        initViews();
        // 监听数据变化
        EventBus.getInstance().addListener(eventListener);
        // 初始化数据
        updateList(PlugManager.getInstance().getPlugList());
        // The listener is registered above before this request is sent, so an update sent in reply
        // is not missed. Until then, the first updateList call shows whatever PlugManager already
        // holds.
        EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from calling updateList for a page that no longer exists.
        EventBus.getInstance().removeListener(eventListener);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        listView = (ListView) this.findViewById(R.id.listview);
        // The adapter must exist before any runnable from updateList runs, since that runnable
        // calls notifyDataSetChanged on it.
        this.adapter=new PlugListAdapter();
        listView.setAdapter(adapter);
        listView.setDivider(null);
        adapter.notifyDataSetChanged();

        topBar = (TopBarView) findViewById(R.id.topbar);
        topBar.setCenterText("功能管理");
        topBar.getLeftBox().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Headers share the list with plug rows, so only GROUP_TYPE_ITEM rows open the
                // detail page. The plug is handed over through PlugManager's selection rather than
                // through the Intent.
                if(adapter.getItemViewType(i)==GROUP_TYPE_ITEM){//点击的是listview的功能项
                    Intent intent=new Intent(MainActivity.this,PlugDetailActivity.class);//跳转到选中功能详情页面的activity
                    PlugManager.getInstance().setSelectedPlug((PlugItem)adapter.getItem(i));//存储选中的功能信息
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Whatever thread delivers the event, updateList only builds the list here and leaves the swap
     * to handler.
     */
    private EventBus.EventBusListener eventListener = new EventBus.EventBusListener() {
        @Override
        public void onEvent(EventType eventType, Object data) {
            switch (eventType) {
                case EVENT_TYPE_PLUG_ENTITIES_UPDATED:
                    updateList(PlugManager.getInstance().getPlugList());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a new list instead of editing plugs directly, so the data the adapter reads only
     * changes on handler's thread. Plugs whose isShowable is false are dropped from both groups.
     * Example: A (enabled), B (disabled) and C (enabled, not showable) give [enabled header, A,
     * disabled header, B]. Because the method is synchronized, two callers can't build at once,
     * and their posts queue in call order.
     */
    private synchronized void updateList(List<PlugItem> plugs) {
        final List<PlugItem> list = new ArrayList<PlugItem>();
        list.add(new SectionItem(null, true));
        for (PlugItem plugItem : plugs) {
            if (plugItem.isDisabled())
                continue;
            if (plugItem.isShowable())
                list.add(plugItem);
        }
        list.add(new SectionItem(null, false));
        for (PlugItem plugItem : plugs) {
            if (!plugItem.isDisabled())
                continue;
            if (plugItem.isShowable())
                list.add(plugItem);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.plugs.clear();
                MainActivity.this.plugs.addAll(list);
                adapter.notifyDataSetChanged();
                // The list always holds the two headers, so a size of 2 or less means neither
                // group has a showable plug, and the empty layout replaces the list.
                setEmptyState(MainActivity.this.plugs.size() <= 2);
            }
        });
    }

    private void setEmptyState(boolean isEmpty) {
        listView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.lay_empty).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Marker row for a group header. It carries no plug info, and enabled picks the header's text
     * and selected state.
     */
    private static class SectionItem extends PlugItem {
        private boolean enabled = false;
        public SectionItem(PlugInterface.TfPlugInfo plugInfo, boolean enabled ) {
            super( plugInfo );
            this.enabled = enabled;
        }
    }

    /**
     * Caches the header's status TextView in the recycled header view's tag.
     */
    private class SectionHolder {
        private TextView statusView;

        public void bindViews(View view) {
            statusView = (TextView) view.findViewById(R.id.tv_plug_status);
        }
    }

    /**
     * Caches a plug row's views in the recycled row's tag, so getView doesn't search the layout
     * again.
     */
    private class PlugItemHolder {
        private TextView nameView;
        private ImageView iconView;
        private WalletItemLayout layout;

        private void bindViews(View view) {
            nameView = (TextView) view.findViewById(R.id.plug_name);
            iconView = (ImageView) view.findViewById(R.id.plug_icon);
            layout = (WalletItemLayout) view.findViewById(R.id.item);
        }

        /**
         * Maps the four row-position constants to WalletItemLayout view types 0 to 3. Any other
         * value leaves the layout's current type unchanged.
         */
        private void applyViewType(int type) {
            if (type == GROUP_TYPE_ITEM_FIRST) {
                this.layout.setViewType(0);
            } else if (type == GROUP_TYPE_ITEM_CENTER) {
                this.layout.setViewType(1);
            } else if (type == GROUP_TYPE_ITEM_LAST) {
                this.layout.setViewType(2);
            } else if (type == GROUP_TYPE_ITEM) {
                this.layout.setViewType(3);
            }
        }

        /**
         * Alpha is set in both branches because rows are recycled. Without the reset, a view
         * reused from a disabled plug would stay dimmed for an enabled one.
         */
        private void bind(PlugItem item, int position) {
            nameView.setText(item.getDisplayName());
            String iconUrl = item.getIcon();
            if (iconUrl != null)
                ImageLoader.getInstance().display(iconUrl, iconView, true);
            // Disabled plugs get a dimmed icon. On Honeycomb (SDK 11) and up the float alpha is used (0.4);
            // older versions use the int alpha from 0 to 255, where 100 is about 0.4.
            if (item.isDisabled()){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    iconView.setAlpha(0.4f);
                } else {
                    iconView.setAlpha( 100 );
                }
            }
            else{
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    iconView.setAlpha( 1.0f );
                } else {
                    iconView.setAlpha( 255 );
                }
            }
        }
    }
    /**
     * ListView中组部分的标示符
     */
    private static final int GROUP_TYPE_SECTION = 0;
    /**
     * ListView中功能项的标识符，也表示组中单个Item
     */
    private static final int GROUP_TYPE_ITEM = 1;
    /**
     * ListView中位于组第一个位置的Item的标识符
     */
    private static final int GROUP_TYPE_ITEM_FIRST = 2;
    /**
     * ListView中位于组中最后一个位置的Item的标识符
     */
    private static final int GROUP_TYPE_ITEM_LAST = 3;
    /**
     * ListView中位于组中部的Item的标示符
     */
    private static final int GROUP_TYPE_ITEM_CENTER = 4;
    /**
     * Null until initViews runs. The item click listener and the posted runnable read it through
     * the outer class.
     */
    PlugListAdapter adapter=null;
    /**
     * getItemViewType returns only GROUP_TYPE_SECTION or GROUP_TYPE_ITEM, which is why
     * getViewTypeCount is 2. The FIRST, LAST and CENTER constants are never view types; they are
     * only passed to applyViewType to style a row by its place in its group.
     */
    private class PlugListAdapter extends BaseAdapter {
        @Override
        public int getItemViewType(int position) {
            if(plugs.get( position ) instanceof SectionItem){
                return GROUP_TYPE_SECTION;
            }
            return GROUP_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return plugs.size();
        }

        @Override
        public Object getItem(int position) {
            return plugs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only hands back a recycled view of the same view type, so the tag cast to
            // PlugItemHolder or SectionHolder matches the view.
            if ( getItemViewType( position ) == GROUP_TYPE_ITEM) {
                PlugItemHolder holder;
                if( convertView == null) {
                    holder = new PlugItemHolder();
                    convertView = LayoutInflater.from(MainActivity.this).inflate( R.layout.item_plug, parent, false );
                    convertView.setTag(holder);
                    holder.bindViews(convertView);
                } else
                    holder = (PlugItemHolder) convertView.getTag();
                holder.bind( plugs.get(position), position );
                // Disabled plugs form the last group, so the end of the list closes their group.
                // position - 1 is never below 0, because row 0 is always the enabled header.
                if ( plugs.get(position).isDisabled()){
                    boolean shouldTopRound = (getItemViewType( position - 1 ) == GROUP_TYPE_SECTION);
                    boolean shouldBottomRound =  ( (getCount() - 1) == position );
                    if (shouldTopRound && shouldBottomRound)
                        holder.applyViewType(GROUP_TYPE_ITEM);
                    else if (shouldTopRound)
                        holder.applyViewType(GROUP_TYPE_ITEM_FIRST);
                    else if (shouldBottomRound)
                        holder.applyViewType(GROUP_TYPE_ITEM_LAST);
                    else
                        holder.applyViewType(GROUP_TYPE_ITEM_CENTER);
                }
                else{
                    // An enabled plug is always followed by at least the disabled header, so
                    // position + 1 stays in range. Example: in [header, A, B, header], A at 1 has
                    // a header only above it and gets GROUP_TYPE_ITEM_FIRST. B at 2 has a header
                    // only below it and gets GROUP_TYPE_ITEM_LAST. A lone plug has both and gets
                    // GROUP_TYPE_ITEM.
                    boolean shouldTopRound = (getItemViewType( position - 1 ) == GROUP_TYPE_SECTION);
                    boolean shouldBottomRound =  (getItemViewType( position + 1 ) == GROUP_TYPE_SECTION);
                    if (shouldTopRound && shouldBottomRound)
                        holder.applyViewType(GROUP_TYPE_ITEM);
                    else if (shouldTopRound)
                        holder.applyViewType(GROUP_TYPE_ITEM_FIRST);
                    else if (shouldBottomRound)
                        holder.applyViewType(GROUP_TYPE_ITEM_LAST);
                    else
                        holder.applyViewType(GROUP_TYPE_ITEM_CENTER);
                }
            } else {
                SectionHolder holder;
                if( convertView == null) {
                    holder = new SectionHolder();
                    convertView = LayoutInflater.from(MainActivity.this).inflate( R.layout.plug_header, parent, false );
                    convertView.setTag(holder);
                    holder.bindViews(convertView);
                } else
                    holder = (SectionHolder) convertView.getTag();

                // The header's text and selected state both follow the SectionItem's enabled flag:
                // true for the enabled group, false for the disabled one.
                holder.statusView.setText(((SectionItem) getItem(position)).enabled ? "已启用的功能" : "未启用的功能");
                holder.statusView.setSelected(((SectionItem) getItem(position)).enabled );
            }
            return convertView;
        }
    }
}
