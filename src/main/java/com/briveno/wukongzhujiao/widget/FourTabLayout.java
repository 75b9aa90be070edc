/*
 * Row of four text buttons, each with an indicator view, inflated from a layout; tab taps are
 * reported through TabSelectListener. A tap does not change the highlight. Only setCurrSelection
 * repaints the buttons, and it also records the index that the click handler compares against to
 * ignore taps on the current tab. setTabData sets the four labels.
 */
package com.briveno.wukongzhujiao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.briveno.wukongzhujiao.R;

/**
 * Tab选择框
 * 
 */
public class FourTabLayout extends RelativeLayout{
	public interface TabSelectListener{
		void onTabSelected(int index);
	}
	private Button tabButton0, tabButton1, tabButton2, tabButton3;
	private View indicator0, indicator1, indicator2, indicator3;
	/**
	 * Maps the tapped button id to its index. Tabs 1 to 3 return early when already current, while
	 * tab 0 notifies on every tap; with a null listener, taps do nothing.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn0:
				if(listener!=null){
					listener.onTabSelected(0);
				}
				break;
			case R.id.btn1:
				if(currIndex==1){
					return;
				}
				if(listener!=null){
					listener.onTabSelected(1);
				}
				break;
			case R.id.btn2:
				if(currIndex==2){
					return;
				}
				if(listener!=null){
					listener.onTabSelected(2);
				}
				break;
			case R.id.btn3:
				if(currIndex==3){
					return;
				}
				if(listener!=null){
					listener.onTabSelected(3);
				}
				break;
			}
		}
	};
	/**
	 * Starts at 0, but no tab is painted as selected until setCurrSelection runs.
	 */
	private int currIndex = 0;
	private TabSelectListener listener;
	/**
	 * The inflated layout must contain all eight ids looked up here, since every later method uses
	 * these views without checks.
	 */
	public FourTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_four_tab_boss, this);
		tabButton0 = (Button)findViewById(R.id.btn0);
		tabButton1 = (Button)findViewById(R.id.btn1);
		tabButton2 = (Button)findViewById(R.id.btn2);
		tabButton3 = (Button)findViewById(R.id.btn3);
		
		indicator0 = findViewById(R.id.vCurr0);
		indicator1 = findViewById(R.id.vCurr1);
		indicator2 = findViewById(R.id.vCurr2);
		indicator3 = findViewById(R.id.vCurr3);
		
		tabButton0.setOnClickListener(tabClickListener);
		tabButton1.setOnClickListener(tabClickListener);
		tabButton2.setOnClickListener(tabClickListener);
		tabButton3.setOnClickListener(tabClickListener);
	}
	public FourTabLayout(Context context) {
		this(context, null);
	}
	
	public FourTabLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
	
	/**
	 * Resets every tab to grey text and a hidden indicator, then marks only the chosen one with
	 * red text and a visible indicator; an index outside 0 to 3 leaves all four unselected.
	 */
	private void updateTabs(int index){
		tabButton0.setTextColor(0xff666666);
		tabButton1.setTextColor(0xff666666);
		tabButton2.setTextColor(0xff666666);
		tabButton3.setTextColor(0xff666666);
		indicator0.setVisibility(View.INVISIBLE);
		indicator1.setVisibility(View.INVISIBLE);
		indicator2.setVisibility(View.INVISIBLE);
		indicator3.setVisibility(View.INVISIBLE);
		switch(index){
		case 0: indicator0.setVisibility(View.VISIBLE); tabButton0.setTextColor(0xffff0000); break;
		case 1: indicator1.setVisibility(View.VISIBLE); tabButton1.setTextColor(0xffff0000); break;
		case 2: indicator2.setVisibility(View.VISIBLE); tabButton2.setTextColor(0xffff0000); break;
		case 3: indicator3.setVisibility(View.VISIBLE); tabButton3.setTextColor(0xffff0000); break;
		}
	}
	
	public void setCurrSelection(int index){
		updateTabs( index );
		// Stored after repainting; this is the value the click handler checks, so after
		// setCurrSelection(2) further taps on tab 2 stay silent.
		currIndex = index;
	}
	
	public void setListener( TabSelectListener l ){
		listener = l;
	}
	
	public void setTabData(String n0, String n1, String n2, String n3){
		tabButton0.setText(n0);
		tabButton1.setText(n1);
		tabButton2.setText(n2);
		tabButton3.setText(n3);
	}
}
