/*
 * Shows the three label groups of AllArrays.label as tappable tags wrapped into rows, and lets the
 * user select up to ten before posting them. onCreate reads the chosen labels and user id from the
 * intent, then initSelect builds each group and preselects the labels that match. Tag taps keep
 * sLabelL, count and each tag's "0"/"1" tag in step. Save queues labelRequest, which sends
 * sLabelL, and a status of 0 closes the screen.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLabelSelect extends Activity implements View.OnClickListener{

	/**
	 * Holds the text of every tag currently marked selected, in the order chosen, and is what
	 * labelRequest sends; count tracks its size and enforces the ten-tag limit.
	 */
	private ArrayList<String> sLabelL;//用户已选的标签
	private int count;

	private String[] sLabelS;//已选的标签
	private String user_id = "";
	private String[][] labelS = AllArrays.label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label_select);
		MainApplication.getInstance().addAtt(this);

		{
			ImageView ivBack = (ImageView) findViewById(R.id.ivLSBack);
			ivBack.setOnClickListener(this);
		}

		{
			ImageView ivLSSave = (ImageView) findViewById(R.id.ivLSSave);
			ivLSSave.setOnClickListener(this);
		}

		LinearLayout[] lltP = new LinearLayout[3];

		{
			lltP[0] = (LinearLayout) findViewById(R.id.llA);
			lltP[1] = (LinearLayout) findViewById(R.id.llB);
			lltP[2] = (LinearLayout) findViewById(R.id.llC);
		}

		ArrayList<TextView> ltvA = new ArrayList<TextView>();
		ArrayList<TextView> ltvB = new ArrayList<TextView>();
		ArrayList<TextView> ltvC = new ArrayList<TextView>();

		// sLabelL must exist and sLabelS be read before the initSelect calls below, because they
		// add restored labels to sLabelL and count.
		Intent intent = getIntent();
		sLabelL = new ArrayList<String>();

		sLabelS = intent.getStringArrayExtra("label");
		user_id = intent.getStringExtra("user_id");

		initSelect(0, lltP[0], ltvA);
		initSelect(1, lltP[1], ltvB);
		initSelect(2, lltP[2], ltvC);

	}

	private NStringRequest labelRequest() {

		// The integer field "e" of the response picks the outcome: 0 shows a toast and closes,
		// while 1, 2 and any other value go to the matching Tool handler; a body that is not JSON
		// or lacks "e" is only logged.
		return new NStringRequest(Method.POST, InterfaceInputParams.getInterfaceUrl("mod_inf"),

			new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					//Print the response
					Tool.logd("mod_inf", result);
					int status;
					try {
						status = new JSONObject(result).getInt("e");
					} catch (JSONException e1) {

						e1.printStackTrace();
						return;
					}

					switch (status) {
					case 0:
						onE0();
						break;
					case 1:
						Tool.onE1("mod_inf", ActivityLabelSelect.this);
						break;
					case 2:
						Tool.onE2("mod_inf", ActivityLabelSelect.this);
						break;
					default:
						Tool.onEO("mod_inf", ActivityLabelSelect.this);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					//Print error
					error.printStackTrace();
					Tool.loge("mod_inf", "VolleyError");				
				}
			}
		){					
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {											
				// Volley calls getParams while building the request body, so the labels sent are
				// those in sLabelL at send time.
				return InterfaceInputParams.mod_inf_lll(user_id, sLabelL, "lll");
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The page name must match the one given to onPageStart in onResume so the analytics page
		// is paired.
		MobclickAgent.onPageEnd("labelSelect");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("labelSelect");
	}

	public void onE0() {
		
		Toast.makeText(ActivityLabelSelect.this, "保存成功", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivLSBack) {
			finish();
		} else if(v.getId() == R.id.ivLSSave) {
			
			// Each tap on save queues a new request tagged "labelSelect"; the button stays enabled
			// while it is pending.
			MainApplication.getInstance().addToRequestQueue(labelRequest(), "labelSelect");
		}
	}

	/**
	 * 初始标签选择
	 */
	private void initSelect(int pos, LinearLayout lltP, List<TextView> ltv) {

		// cot counts the gaps before the current label in its row (starting at -1 so the first
		// label has none), len the characters in the row; each gap costs two characters against
		// lenLimit.
		int cot = -1;
		int len = 0;
		int lenLimit = Tool.getDisWidth(this)/30;

		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		lllp.setMargins(0, 10, 0, 10);
		tvlp.setMargins(0, 0, 20, 0);

		LinearLayout llt = new LinearLayout(this);
		llt.setLayoutParams(lllp);
		llt.setOrientation(LinearLayout.HORIZONTAL);
		lltP.addView(llt);

		for (int i = 0; i < labelS[pos].length; ++i) {

			++cot;
			len = len + labelS[pos][i].length();

			// Example with a budget of 36 and four-character labels: the k-th label in a row costs
			// 2(k-1)+4k, so the sixth gives 34 and fits, while the seventh gives 40 and starts a
			// new row with cot 0 and len 4.
			if (cot*2 + len > lenLimit) {
				llt = new LinearLayout(ActivityLabelSelect.this);
				llt.setLayoutParams(lllp);
				llt.setOrientation(LinearLayout.HORIZONTAL);
				lltP.addView(llt);
				cot = 0;
				len = labelS[pos][i].length();
			}

			TextView tv = new TextView(ActivityLabelSelect.this);
			tv.setLayoutParams(tvlp);
			tv.setPadding(10, 0, 10, 0);
			tv.setBackgroundResource(R.drawable.biaoqian_n);
			tv.setSingleLine(true);
			tv.setTextColor(getResources().getColor(R.color.text_96));
			tv.setTextSize(12);
			tv.setText(labelS[pos][i]);
			// "0" marks the tag unselected and "1" selected; the click handler and the restore
			// loop below both read and write it.
			tv.setTag("0");
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//判断是否被选
					if (view.getTag().equals("1")) {
						view.setBackgroundResource(R.drawable.biaoqian_n);
						((TextView)view).setTextColor(getResources().getColor(R.color.text_96));
						sLabelL.remove(((TextView)view).getText().toString());
						count--;
						view.setTag("0");
					} else {//判断选的数量
						// count includes labels restored from the intent, so preselected ones use
						// up part of the ten allowed.
						if (count >= 10) {
							Toast.makeText(ActivityLabelSelect.this, "最多只能选择10个", Toast.LENGTH_SHORT).show();
						} else {
							view.setBackgroundResource(R.drawable.biaoqian_s);
							((TextView)view).setTextColor(getResources().getColor(R.color.text_white));
							sLabelL.add(((TextView)view).getText().toString());
							count++;
							view.setTag("1");
						}
					}		
				}
			});

			llt.addView(tv);

			//恢复已经选着的标签
			for (int k = 0; k < sLabelS.length; ++k) {
				if (labelS[pos][i].equals(sLabelS[k])) {
					tv.setBackgroundResource(R.drawable.biaoqian_s);
					tv.setTextColor(getResources().getColor(R.color.text_white));
					sLabelL.add(sLabelS[k]);
					count++;
					tv.setTag("1");
				}
			}
		}
	}
}
