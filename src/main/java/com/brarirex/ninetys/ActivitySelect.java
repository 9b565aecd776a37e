/*
 * Edits the search filter: the boy and girl toggles, an own-friends switch, an age, and a province
 * with one of its cities. Values start from SharedPreferences "com.brarirex.ninetys", or from
 * defaults (both genders on, own off, the rest the no_limit string). initUi and initRegion draw
 * them, and the click handlers and PickerView dialogs change them only in memory. Only the save
 * button writes them back, then sets result 1 and finishes. Back or reset never persist anything.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;
import com.brarirex.ninetys.lib.PickerView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelect extends Activity implements
		android.view.View.OnClickListener {
	// 筛选
	private PickerView pvCit;
	private ImageView ivBoy,ivGirl,ivOwnFriends;
	private TextView tvAge,tvRegion;
	/**
	 * citA is parallel to proA: citA[k] is the city list for province proA[k].
	 */
	private String[] ageA = AllArrays.age_un;
	private String[] proA = AllArrays.pro_un;
	private String[][] citA = AllArrays.cit_un;
	/**
	 * Selections are held as display strings, the same text the pickers show and the preferences
	 * store under spSelAge, spSelPro and spSelCit.
	 */
	private String age,pro,cit;
	private Boolean boy,girl,own;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		MainApplication.getInstance().addAtt(this);
		
		final ImageView ivDefault = (ImageView)findViewById(R.id.ivDefault);
		ivDefault.setOnClickListener(this);
		final ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);
		final ImageView ivSave = (ImageView)findViewById(R.id.ivSave);
		ivSave.setOnClickListener(this);
		final LinearLayout llAge = (LinearLayout)findViewById(R.id.llAge);
		llAge.setOnClickListener(this);
		final LinearLayout llRegion = (LinearLayout)findViewById(R.id.llRegion);
		llRegion.setOnClickListener(this);
		tvAge = (TextView)findViewById(R.id.tvAge);
		tvRegion = (TextView)findViewById(R.id.tvRegion);
		ivBoy = (ImageView)findViewById(R.id.ivBoy);
		ivBoy.setOnClickListener(this);
		ivGirl = (ImageView)findViewById(R.id.ivGirl);
		ivGirl.setOnClickListener(this);
		ivOwnFriends = (ImageView) findViewById(R.id.ivOwnFriends);
		ivOwnFriends.setOnClickListener(this);
		final SharedPreferences sharedPreferences = getSharedPreferences("com.brarirex.ninetys", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		boy = sharedPreferences.getBoolean("spSelBoy", true);
		girl = sharedPreferences.getBoolean("spSelGirl", true);
		own = sharedPreferences.getBoolean("spSelOwn", false);
		age = sharedPreferences.getString("spSelAge", getString(R.string.no_limit));
		pro = sharedPreferences.getString("spSelPro", getString(R.string.no_limit));
		cit = sharedPreferences.getString("spSelCit", getString(R.string.no_limit));
		
		// When the stored age is not in ageA, age keeps the stored text as it is.
		for(int i=0;i<ageA.length;i++){
			if(age.equals(ageA[i])){
				age = ageA[i];
				break;
			}
		}
		
		// k stays 0 when the stored province is not found, so the city search below then looks in
		// citA[0].
		int k = 0;
		for(int i=0;i<proA.length;i++){
			if(pro.equals(proA[i])){
				pro = proA[i];
				k = i;
				break;
			}
		}
		
		// The city is searched only in the list of the province found above.
		for(int i=0;i<citA[k].length;i++){
			if(cit.equals(citA[k][i])){
				cit = citA[k][i];
				break;
			}
		}
		
		initUi();
	}
	
	/**
	 * Redraws every control from the fields; it runs at start-up and after a reset.
	 */
	private void initUi(){
		if(boy){
			ivBoy.setImageResource(R.drawable.icon_boy_cir);
		}else{
			ivBoy.setImageResource(R.drawable.icon_boy_cir_n);
		}
		if(girl){
			ivGirl.setImageResource(R.drawable.icon_girl_cir);
		}else{
			ivGirl.setImageResource(R.drawable.icon_girl_cir_n);
		}
		if(own){
			ivOwnFriends.setImageResource(R.drawable.btn_kaiguan_s);
		}else{
			ivOwnFriends.setImageResource(R.drawable.btn_kaiguan_n);
		}
		tvAge.setText(age);
		initRegion();
	}
	
	/**
	 * With city equal to no_limit only the province is shown; otherwise both are joined with no
	 * separator, so province "P" and city "C" show as "PC".
	 */
	private void initRegion(){
		if(cit.equals(getString(R.string.no_limit))){
			tvRegion.setText(pro);
		}else{
			tvRegion.setText(String.format("%s%s", pro,cit));
		}
	}
	
	/**
	 * Copies the array, in order, into a new ArrayList.
	 */
	public List<String> str2List(String[] str){
		List<String> list = new ArrayList<String>();
		for(int i=0;i<str.length;i++){
			list.add(str[i]);
		}
		return list;
	}
	
	/**
	 * Returns the first index whose text equals the string and selects it on the picker. On no
	 * match it returns 0 without calling setSelected, so the picker keeps its own selection.
	 */
	private int pvSelect(String[] strArray,String string,PickerView pickerView){
		for(int i=0;i<strArray.length;i++){
			if(string.equals(strArray[i])){
				pickerView.setSelected(i);
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Same lookup as pvSelect but touches no picker; used to turn province text back into its city
	 * list.
	 */
	private int getPvSelect(String[] strArray,String string){
		for(int i=0;i<strArray.length;i++){
			if(string.equals(strArray[i])){
				return i;
			}
		}
		return 0;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		// All six values go out in one synchronous commit before result 1 is set for the caller.
		case R.id.ivSave:
			editor.putString("spSelAge", age);
			editor.putString("spSelPro", pro);
			editor.putString("spSelCit", cit);
			editor.putBoolean("spSelBoy", boy);
			editor.putBoolean("spSelGirl", girl);
			editor.putBoolean("spSelOwn", own);
			editor.commit();
			Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show();
			setResult(1);
			finish();
			break;
		case R.id.ivBoy:
			if (boy) {
				boy = false;
				ivBoy.setImageResource(R.drawable.icon_boy_cir_n);
			} else {
				boy = true;
				ivBoy.setImageResource(R.drawable.icon_boy_cir);
			}
			break;
		case R.id.ivGirl:
			if (girl) {
				girl = false;
				ivGirl.setImageResource(R.drawable.icon_girl_cir_n);
			} else {
				girl = true;
				ivGirl.setImageResource(R.drawable.icon_girl_cir);
			}
			break;
		// The age picker is child 0 of item_age. Each pick updates age and its label at once but
		// is stored only on save.
		case R.id.llAge:
			final DialogPlus dAge = DialogPlus.newDialog(this)
					.setContentHolder(new ViewHolder(R.layout.item_age)).create();
			final LinearLayout lAge = (LinearLayout) dAge.getHolderView();
			final PickerView pvAge = (PickerView) lAge.getChildAt(0);
			pvAge.setData(Tool.str2List(ageA));
			pvSelect(ageA, age, pvAge);
			
			pvAge.setOnSelectListener(new PickerView.onSelectListener() {
				@Override
				public void onSelect(String text) {
					age = text;
					tvAge.setText(age);
				}
			});
			dAge.show();
			break;
		// Child 0 is the province picker and child 1 the city picker. The city picker is kept in
		// the field pvCit so the province listener can refill it.
		case R.id.llRegion:
			final DialogPlus dRegion = DialogPlus.newDialog(this)
					.setContentHolder(new ViewHolder(R.layout.item_region))
					.create();
			
			final LinearLayout lRegion = (LinearLayout) dRegion.getHolderView();
			final PickerView pvPro = (PickerView) lRegion.getChildAt(0);
			pvCit = (PickerView) lRegion.getChildAt(1);
			pvPro.setData(Tool.str2List(proA));
			// k is the current province index, or 0 if not found, and selects which city list is
			// shown.
			int k = pvSelect(proA, pro, pvPro);
			pvCit.setData(Tool.str2List(citA[k]));
			pvSelect(citA[k], cit, pvCit);
			
			pvPro.setOnSelectListener(new PickerView.onSelectListener() {
				@Override
				public void onSelect(String text) {
					pro = text;
					// Changing province replaces the city list and takes cit from the picker's
					// current selection, so the city always belongs to the chosen province.
					pvCit.setData(Tool.str2List(citA[getPvSelect(proA, pro)]));
					cit = pvCit.getSelected();
					initRegion();
				}
			});
			pvCit.setOnSelectListener(new PickerView.onSelectListener() {
				@Override
				public void onSelect(String text) {
					cit = text;
					initRegion();
				}
			});
			dRegion.show();
			break;
		case R.id.ivOwnFriends:
			if (own) {
				own = false;
				ivOwnFriends.setImageResource(R.drawable.btn_kaiguan_n);
			} else {
				own = true;
				ivOwnFriends.setImageResource(R.drawable.btn_kaiguan_s);
			}
			break;
		// Reset restores the defaults in memory and redraws; the save button is still needed to
		// persist them.
		case R.id.ivDefault:
			boy = true;girl = true;own = false;
			age = getString(R.string.no_limit);
			pro = getString(R.string.no_limit);
			cit = getString(R.string.no_limit);
			initUi();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("select");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("select");
	}
}
