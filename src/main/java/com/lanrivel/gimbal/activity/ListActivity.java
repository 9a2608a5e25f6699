/*
 * Shows a single-choice list supplied by the caller and returns the chosen position. onCreate
 * reads the title, the string array and the preselected index from the intent. Every way out
 * (tapping an item, the back key, or the on-screen back view) puts the current selectedIndex in
 * the result under index with RESULT_OK.
 */
package com.lanrivel.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import util.statusbar.StatusBarHelper;

import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.view.MyListView;

import java.util.ArrayList;
import java.util.Arrays;

public class ListActivity extends AppCompatActivity {
    @BindView(R.id.txt_title)
    TextView mTextTitle;
    @BindView(R.id.size_list)
    MyListView mMyListView;

    private ArrayList<String> items = new ArrayList<>();

    private ArrayAdapter adapter;
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        ButterKnife.bind(this);
        StatusBarHelper.setColor(ListActivity.this, getResources().getColor(R.color.blue));

        mTextTitle.setText(getIntent().getStringExtra("title"));
        // The list extra is required: if the array is missing, Arrays.asList throws.
        items.addAll(Arrays.asList(getIntent().getStringArrayExtra("list")));
        // Defaults to 0, so without an index extra the first row starts checked.
        selectedIndex = getIntent().getIntExtra("index", 0);

        adapter = new ArrayAdapter<String>(ListActivity.this, R.layout.list_single_choice_item, items);
        mMyListView.setAdapter(adapter);
        mMyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMyListView.setItemChecked(selectedIndex, true);

        mMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the field changes here. The result is built when the delayed runnable runs
                // 500 ms later, so the checked row stays visible meanwhile. If another row is
                // tapped within that window, each runnable reads the latest selectedIndex.
                selectedIndex = position;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("index" , selectedIndex);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, 500);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only sets the result. super.onKeyDown still applies the default back handling that
        // closes the screen, so an unchanged selection is returned as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("index" , selectedIndex);
            setResult(RESULT_OK, intent);
        }

        return super.onKeyDown(keyCode, event);
    }

    @OnClick(R.id.linear_back)
    public void onClickBack() {
        Intent intent = new Intent();
        intent.putExtra("index" , selectedIndex);
        setResult(RESULT_OK, intent);
        finish();
    }
}
