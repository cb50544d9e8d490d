/*
 * A search screen: a swipeable ViewFlow of pages fed by AndroidVersionAdapter, with a title
 * indicator taking its titles from the same adapter, and a search box that runs a new query
 * starting at page 0.
 */
package com.dallalor.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dallalor.R;
import com.dallalor.adapter.AndroidVersionAdapter;
import com.dallalor.widget.TitleFlowIndicator;
import com.dallalor.widget.ViewFlow;

public class SearchActivity extends BaseActivity {

    AndroidVersionAdapter adapter;

    private ViewFlow viewflow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        viewflow=(ViewFlow) findViewById(R.id.viewflow);
        adapter=new AndroidVersionAdapter(this);
        // The page is set to 0 before the adapter is attached, so the first load is the first
        // page; the 0 passed to setAdapter is the initial view position.
        adapter.setPage(0);
        viewflow.setAdapter(adapter,0);

        TitleFlowIndicator indic=(TitleFlowIndicator) findViewById(R.id.viewflowindic);
        // The adapter supplies the titles, and the indicator is attached to the flow so both
        // follow the same pages.
        indic.setTitleProvider(adapter);

        viewflow.setFlowIndicator(indic);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {//将配置变化转交给ViewFlow
        super.onConfigurationChanged(newConfig);
        viewflow.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()){
            case R.id.back_btn:
                finish();
                // Called right after finish so these animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.translate_back_in, R.anim.translate_back_out);
                break;
            case R.id.main_btn:
                homeBtn();
                break;
            case R.id.search_btn:
                View searchBox=findViewById(R.id.search_box);
                searchBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.search_fade_in));
                searchBox.setVisibility(View.VISIBLE);
                break;
            case R.id.search:
                closeKeyboard();
                EditText searchET=(EditText)findViewById(R.id.search_words);
                // The input is trimmed. Blank input runs no search, but the box is still hidden
                // below.
                String words=searchET.getText().toString().trim();
                if(null!=words&&!"".equals(words)){
                    TextView searchTextview=(TextView) findViewById(R.id.search_text);
                    searchTextview.setText(words);
                    // Resetting the page before the search makes every new query start from page
                    // 0.
                    adapter.setPage(0);
                    adapter.search(words, adapter.getPage());
                }
                View searchBox1=findViewById(R.id.search_box);
                searchBox1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.search_fade_out));
                searchBox1.setVisibility(View.GONE);
                break;
        }
    }

}
