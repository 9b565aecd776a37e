/*
 * Walks a first-run user through instruction pictures one tap at a time. Each tap shows the next
 * drawable in instrs; the tap after the last one stores "isFirstHome" as false and closes the
 * screen.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brarirex.ninetys.global.MainApplication;
import com.umeng.analytics.MobclickAgent;

public class ActivityInstruction extends Activity {
	/**
	 * Index of the next picture to show; starts at 0.
	 */
	private int pos;
	private SharedPreferences spMain;
	private SharedPreferences.Editor edtMain;
	private int[] instrs=new int[]{R.drawable.instr2,R.drawable.instr3,R.drawable.instr4,R.drawable.instr5};
	private ImageView ivInstr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		MainApplication.getInstance().addAtt(this);
		
		spMain=getSharedPreferences("com.brarirex.ninetys", MODE_PRIVATE);
		edtMain=spMain.edit();
		
		ivInstr=(ImageView)findViewById(R.id.ivInstr);
		ivInstr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With four pictures, taps one to four show instr2 to instr5 and the fifth tap
				// finishes.
				if(pos>=instrs.length){
					edtMain.putBoolean("isFirstHome", false);
					// apply writes in the background, so finish need not wait for the disk.
					edtMain.apply();
					
					finish();
				}else{
					ivInstr.setImageResource(instrs[pos]);
					pos++;
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("instruction");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("instruction");
	}
}
