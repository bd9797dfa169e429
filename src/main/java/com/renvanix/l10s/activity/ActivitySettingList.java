/*
 * Shows a list of choices read from two string-array resources named in the launching intent, and
 * returns the chosen label and value as the activity result. onCreate looks up the views, reads
 * the extras, sets up the top bar and then builds the list, so the arrays and the title are read
 * before anything uses them. Tapping a row finishes with RESULT_OK and that row's label and value.
 * The top bar's button finishes with RESULT_CANCELED and no data. onDestroy releases the row views
 * and empties the adapter.
 */
package com.renvanix.l10s.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.SettingListArrayAdapter;
import com.renvanix.l10s.layoutparts.SettingListArrayItem;
import com.renvanix.l10s.layoutparts.SettingListLine;

import java.util.ArrayList;

public class ActivitySettingList extends L10sActivityBase {
    private CommonTopbar common_topbar;
    private ListView setting_listview;

    private SettingListArrayAdapter adapter = null;
    private String[] prefLabelList;
    private String[] prefValueList;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);

        find();
        getIntentParams();
        initCommonTopbar(title);
        createListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clear();
    }

    private void find() {
        setting_listview = findViewById(R.id.setting_listview);
        common_topbar = findViewById(R.id.common_topbar);
    }

    /**
     * The pref_list and pref_value_list extras carry string-array resource ids. The label array
     * gives the row count, and the value array is read at the same positions. When the extras are
     * not valid, both arrays stay null and createListView builds nothing.
     */
    private void getIntentParams() {
        IntentExtra extra = new IntentExtra(getIntent());
        if (!extra.isValid()) return;
        this.title = extra.getString("title");
        int prefLabelList = extra.getInt("pref_list", -1);
        int prefValueList = extra.getInt("pref_value_list", -1);
        this.prefLabelList = getResources().getStringArray(prefLabelList);
        this.prefValueList = getResources().getStringArray(prefValueList);

    }

    private void initCommonTopbar(String title){
        if(common_topbar == null) return;

        this.common_topbar.initCommonTopbar(title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivitySettingList.this.setResult(RESULT_CANCELED, null);
                ActivitySettingList.this.finish();
            }
        });
    }

    /**
     * Returns false and leaves the list empty when the view or the label array is missing, or when
     * the array has no entries. Each item gets its position and the total, so three labels give
     * items (0,3), (1,3) and (2,3).
     */
    private boolean createListView(){
        if (this.setting_listview == null || this.prefLabelList == null) return false;

        int size = this.prefLabelList.length;
        if(size == 0) return false;

        ArrayList<SettingListArrayItem> items = new ArrayList<SettingListArrayItem>();
        for(int i = 0; i < size; i++){
            items.add(new SettingListArrayItem(i, size, this.prefLabelList[i], prefValueList[i]));
        }

        // The adapter is built only once; a later call reuses the existing adapter with its
        // original items.
        if(this.adapter == null) this.adapter = new SettingListArrayAdapter(this, R.layout.setting_list_line, items, this.onListClickListener);

        this.setting_listview.setAdapter(this.adapter);

        return true;
    }

    /**
     * Each tap returns the row's label and value to the caller through the result intent and
     * closes the screen.
     */
    SettingListLine.OnListClickListener onListClickListener = new SettingListLine.OnListClickListener() {
        @Override
        public void onClicked(String label, String value) {
            Intent intent = new Intent();
            intent.putExtra("label", label);
            intent.putExtra("value", value);
            ActivitySettingList.this.setResult(RESULT_OK, intent);

            ActivitySettingList.this.finish();
        }
    };

    /**
     * Only the rows currently attached to the ListView are visited. Each is cast to
     * SettingListLine, so the row layout must produce that type.
     */
    private void clear(){
        if(this.setting_listview != null){
            for(int i = 0; i < this.setting_listview.getChildCount(); i++){
                SettingListLine line = (SettingListLine) this.setting_listview.getChildAt(i);
                line.delete();
            }

            this.setting_listview.setOnScrollListener(null);
            this.setting_listview.setOnItemClickListener(null);
        }

        if(this.adapter == null) return;

        // iterate backwards so removals don't shift the items still to be removed
        for(int i = this.adapter.getCount() - 1; i >= 0; i--){
            this.adapter.remove(this.adapter.getItem(i));
        }
    }
}
