/*
 * Lets the user edit profile fields (name, sex, age, love, province, city, address) and posts them
 * to the mod_inf interface. onCreate reads a string array from the intent, and initStr fills
 * defaults for its empty entries before the values are shown. onClick updates the shared fields
 * from the sex icons and from picker dialogs. Save queues infModRequest, whose getParams reads
 * those same fields at send time. A response code of 0 leads to onE0, which routes on the where
 * extra, while labels are handed to ActivityLabelSelect instead of being edited here.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;
import com.brarirex.ninetys.lib.PickerView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPersonModify extends Activity implements View.OnClickListener {

	private EditText etPMName, etPMAddr;
	private TextView tvPMAge, tvPMLove, tvPMRegion;
	private ImageView ivPMBoy, ivPMGirl;
	private PickerView pvPMCit;
	
	/**
	 * Raw profile array from the intent: indices 0–9 seed the editable fields, and 10–16 are only
	 * forwarded to the label screen.
	 */
	private String[] infs;
	/**
	 * where chooses the title, the back-button visibility and what onE0 does after a successful
	 * save.
	 */
	private String user_id = "", where = "";
	/**
	 * Current values; the pickers, sex icons and save overwrite them, and the request reads them
	 * when Volley builds its body.
	 */
	private String name, sex, age, love, pro, cit, addr, label1, label2, label3;
	/**
	 * citA is indexed by a province's position in proA, so the two arrays must stay in matching
	 * order.
	 */
	private String[] loveA = AllArrays.love, ageA = AllArrays.age, proA = AllArrays.pro;
	private String[][] citA = AllArrays.cit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_modify);
		MainApplication.getInstance().addAtt(this);
		TextView tvPMTitle = (TextView) findViewById(R.id.tvPMTitle);
		ImageView ivPMSave = (ImageView) findViewById(R.id.ivPMSave);
		ivPMSave.setOnClickListener(this);
		ImageView ivPMBack = (ImageView) findViewById(R.id.ivPMBack);
		ivPMBack.setOnClickListener(this);
		LinearLayout llPMAge = (LinearLayout) findViewById(R.id.llPMAge);
		llPMAge.setOnClickListener(this);
		LinearLayout llPMLove = (LinearLayout) findViewById(R.id.llPMLove);
		llPMLove.setOnClickListener(this);
		LinearLayout llPMLabel = (LinearLayout) findViewById(R.id.llPMLabel);
		llPMLabel.setOnClickListener(this);
		LinearLayout llPMRegion = (LinearLayout) findViewById(R.id.llPMRegion);
		llPMRegion.setOnClickListener(this);
		ivPMBoy = (ImageView) findViewById(R.id.ivPMBoy);
		ivPMBoy.setOnClickListener(this);
		ivPMGirl = (ImageView) findViewById(R.id.ivPMGirl);
		ivPMGirl.setOnClickListener(this);
		etPMName = (EditText) findViewById(R.id.etPMName);
		etPMAddr = (EditText) findViewById(R.id.etPMAddr);
		tvPMAge = (TextView) findViewById(R.id.tvPMAge);
		tvPMLove = (TextView) findViewById(R.id.tvPMLove);
		tvPMRegion = (TextView) findViewById(R.id.tvPMRegion);
		
		TextView tvPMLabel1 = (TextView) findViewById(R.id.tvPMLabel1);
		TextView tvPMLabel2 = (TextView) findViewById(R.id.tvPMLabel2);
		TextView tvPMLabel3 = (TextView) findViewById(R.id.tvPMLabel3);

		Intent intent = getIntent();
		// initStr must run before the setText calls below, because it replaces empty entries with
		// resource defaults.
		infs = intent.getStringArrayExtra("infs");
		initStr(infs);
		user_id = intent.getStringExtra("user_id");
		where = intent.getStringExtra("where");

		tvPMAge.setText(age);
		tvPMLove.setText(love);
		// Province and city are joined with no separator, both here and in the region listeners.
		tvPMRegion.setText(String.format("%s%s", pro, cit));
		etPMAddr.setText(addr);
		etPMName.setText(name);
		tvPMLabel1.setText(label1);
		tvPMLabel2.setText(label2);
		tvPMLabel3.setText(label3);

		// Both named entry paths hide the back button; any other where value keeps the layout's
		// default title and a visible back button.
		if (where.equals("recomend")) {
			tvPMTitle.setText(R.string.help_modify);
			ivPMBack.setVisibility(View.INVISIBLE);
		} else if (where.equals("login")) {
			tvPMTitle.setText(R.string.add_inf);
			ivPMBack.setVisibility(View.INVISIBLE);
		}
		
		// Only "1" selects the boy icon; any other value, including the default string used when
		// the entry is empty, shows the girl icon.
		if (sex.equals("1")) {
			ivPMBoy.setImageResource(R.drawable.icon_boy_cir);
			ivPMGirl.setImageResource(R.drawable.icon_girl_cir_n);
		} else {
			ivPMBoy.setImageResource(R.drawable.icon_boy_cir_n);
			ivPMGirl.setImageResource(R.drawable.icon_girl_cir);
		}

	}
	
	/**
	 * Needs at least ten entries. Name and addr are left empty when blank, so the save check
	 * rejects them; every other field gets a default string.
	 */
	private void initStr(String[] infs) {
		name = infs[0];
		sex = infs[1];
		if (sex.equals("")) sex = getString(R.string.sex_dft);
		age = infs[2];
		if (age.equals("")) age = getString(R.string.age_dft);
		love = infs[3];
		if (love.equals("")) love = getString(R.string.love_dft);
		pro = infs[4];
		if (pro.equals("")) pro = getString(R.string.pro_dft);
		cit = infs[5];
		if (cit.equals("")) cit = getString(R.string.cit_dft);
		addr = infs[6];
		label1 = infs[7];
		if (label1.equals("")) label1 = getString(R.string.label_dft1);
		label2 = infs[8];
		if (label2.equals("")) label2 = getString(R.string.label_dft2);
		label3 = infs[9];
		if (label3.equals("")) label3 = getString(R.string.label_dft3);
	}

	private NStringRequest infModRequest() {
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("mod_inf"),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Tool.logd("mod_inf_salra", response);
							int e;
							try {
								// A response that is not JSON or has no integer e is only logged,
								// and the user sees no message.
								e = new JSONObject(response).getInt("e");
							} catch (JSONException e1) {
								e1.printStackTrace();
								return;
							}
							switch (e) {
							case 0:
								onE0();
								break;
							case 1:
								Tool.onE1("mod_inf_salra", ActivityPersonModify.this);
								break;
							case 2:
								Tool.onE2("mod_inf_salra", ActivityPersonModify.this);
								break;
							default:
								Tool.onEO("mod_inf_salra", ActivityPersonModify.this);
								break;
							}
						}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Network failures are logged only; the screen stays open with its edits
					// intact.
					error.printStackTrace();
					Tool.loge("mod_inf_salra", "VolleyError");
				}
			}) {
				@Override
				protected Map<String, String> getParams()
            			throws AuthFailureError {
					// Called when the request is sent, so it carries the latest field values. The
					// labels are not part of this request.
					return InterfaceInputParams.mod_inf_salra(user_id, 
							name, sex, age, love, pro,
							cit, addr, "salra");
				}
		};
	}

	/**
	 * login opens ActivityMain, and recomend returns result code 1 to the caller; in every case
	 * the screen closes afterwards.
	 */
	public void onE0() {
		// Shows a fixed confirmation toast.
		Toast.makeText(this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();
		if (where.equals("login")) {
			Intent intent = new Intent();
			intent.setClass(this, ActivityMain.class);
			startActivity(intent);
		} else if (where.equals("recomend")) {
			setResult(1);
		}
		finish();
	}

	// Selects cal in the picker if present; returns its index, or 0 if not found.
	private int pvSelect(String[] str, String cal, PickerView pv) {
		for (int i = 0; i < str.length; i++) {
			if (cal.equals(str[i])) {
				pv.setSelected(i);
				return i;
			}
		}
		return 0;
	}

	// Index of cal in str, or 0 if not found.
	private int getPvSelect(String[] str, String cal) {
		for (int i = 0; i < str.length; i++) {
			if (cal.equals(str[i])) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPMSave:
			// The text fields are read only here, so typed edits reach name and addr just before
			// sending.
			name = etPMName.getText().toString();
			addr = etPMAddr.getText().toString();
			// Both name and address must be non-empty. The non-short-circuit | evaluates both
			// sides, with the same outcome as ||.
			if (name.equals("") | addr.equals("")) {
				Toast.makeText(this, R.string.name_school_must, Toast.LENGTH_SHORT).show(); 
			} else {
				MainApplication.getInstance().addToRequestQueue(infModRequest(), "activityPersonModify");
			}
			break;
		case R.id.ivPMBack:
			finish();
			break;
		case R.id.ivPMBoy:
			sex = "1";
			ivPMBoy.setImageResource(R.drawable.icon_boy_cir);
			ivPMGirl.setImageResource(R.drawable.icon_girl_cir_n);
			break;
		case R.id.ivPMGirl:
			sex = "0";
			ivPMBoy.setImageResource(R.drawable.icon_boy_cir_n);
			ivPMGirl.setImageResource(R.drawable.icon_girl_cir);
			break;
		case R.id.llPMLove:
			DialogPlus loveDialog = DialogPlus.newDialog(ActivityPersonModify.this)
					.setContentHolder(new ViewHolder(R.layout.item_age))
					.create();
			// item_age is reused for this picker, so its root must be a LinearLayout whose first
			// child is a PickerView, or the cast fails.
			PickerView pvPMLove = (PickerView) ((LinearLayout)loveDialog.getHolderView()).getChildAt(0);
			pvPMLove.setData(Tool.str2List(loveA));
			// Preselects the stored value. If the value is not in the list, setSelected is not
			// called and the picker keeps its own initial selection.
			pvSelect(loveA, love, pvPMLove);
			pvPMLove
					.setOnSelectListener(new PickerView.onSelectListener() {

						@Override
						public void onSelect(String text) {
							// Each selection updates the field and the label immediately, with no
							// confirm step; dismissing the dialog keeps the last choice.
							love = text;
							tvPMLove.setText(love);
						}

					});
			loveDialog.show();
			break;
		case R.id.llPMLabel:
			Intent labelIntent = new Intent();
			labelIntent.setClass(this, ActivityLabelSelect.class);
			// Passes ten strings: the three current labels followed by infs[10] through infs[16].
			// The activity is started without a result request, so this code does not copy label
			// changes back into these fields.
			labelIntent.putExtra("label", new String[]{ label1, label2, label3, infs[10], 
					infs[11], infs[12], infs[13], infs[14], infs[15], infs[16] });
			labelIntent.putExtra("user_id", user_id);
			startActivity(labelIntent);
			break;
		case R.id.llPMRegion:
			DialogPlus regionDialog = DialogPlus.newDialog(ActivityPersonModify.this)
					.setContentHolder(new ViewHolder(R.layout.item_region))
					.create();
			PickerView pvPMPro = (PickerView) ((LinearLayout) regionDialog.getHolderView()).getChildAt(0);
			// Held in a field so the province listener can repopulate the city picker.
			pvPMCit = (PickerView) ((LinearLayout) regionDialog.getHolderView()).getChildAt(1);
			
			pvPMPro.setData(Tool.str2List(proA));
			// On a miss pvSelect returns 0. For example, a default pro that is not in proA loads
			// the city list citA[0].
			int p = pvSelect(proA, pro, pvPMPro);
			pvPMCit.setData(Tool.str2List(citA[p]));
			pvSelect(citA[p], cit, pvPMCit);
			pvPMPro
					.setOnSelectListener(new PickerView.onSelectListener() {

						@Override
						public void onSelect(String text) {
							pro = text;
							// Re-resolves the province index from the chosen text: picking proA[3]
							// loads citA[3]. cit is then read from whatever the reloaded city
							// picker reports as selected, so it belongs to the new province.
							pvPMCit.setData(Tool.str2List(citA[getPvSelect(proA, pro)]));
							cit = pvPMCit.getSelected();
							tvPMRegion.setText(String.format("%s%s", pro, cit));
						}

					});
			// Changing only the city keeps pro and rebuilds the region text.
			pvPMCit.setOnSelectListener(new PickerView.onSelectListener() {
						@Override
						public void onSelect(String text) {
							cit = text;
							tvPMRegion.setText(String.format("%s%s", pro, cit));
						}
					});
			regionDialog.show();
			break;
		case R.id.llPMAge:
			DialogPlus dialog = DialogPlus.newDialog(ActivityPersonModify.this)
					.setContentHolder(new ViewHolder(R.layout.item_age))
					.create();
			PickerView pvPMAge = (PickerView) ((LinearLayout)dialog.getHolderView()).getChildAt(0);
			pvPMAge.setData(Tool.str2List(ageA));
			// As with love, an age that is not in ageA leaves the picker on its initial entry
			// until the user scrolls.
			pvSelect(ageA, age, pvPMAge);
			pvPMAge.setOnSelectListener(new PickerView.onSelectListener() {

						@Override
						public void onSelect(String text) {
							age = text;
							tvPMAge.setText(age);
						}

					});
			dialog.show();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The Umeng session and the "personModify" page end here; onResume starts the same page
		// name, so the two names must match.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("personModify");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("personModify");
	}

}
