/*
 * Lets the user write a post with a title, a body and up to three pictures, and sends it to the
 * server. Tapping a picture slot opens the gallery with that slot's number as request code, and
 * onActivityResult stores the chosen file path and a thumbnail in the matching slot. The send
 * button checks the text lengths. With no pictures it queues the post request at once; otherwise
 * it shows progress bars and starts MyThread, which uploads each selected picture, reports each
 * outcome to MyHandler and then queues the post. The request reads title, content and the picN_url
 * keys from fields that the UI thread and the worker thread share, and a reply with e equal to 0
 * closes the screen with RESULT_OK.
 */
package com.brarirex.ninetys.ever;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNewPost extends Activity implements View.OnClickListener {
    /**
     * Copied from the edit boxes only after the length checks pass, and read later by getParams
     * when the request is sent.
     */
    private String title = "";
    private String content = "";
    /**
     * Local file paths of the picked pictures, one per slot. An empty string marks an empty slot
     * and keeps it out of the upload.
     */
    private String pic1 = "";
    private String pic2 = "";
    private String pic3 = "";
    /**
     * Storage keys of the uploaded pictures, sent with the post. MyThread sets each one before its
     * upload and empties it again if that upload fails.
     */
    private String pic1_url = "";
    private String pic2_url = "";
    private String pic3_url = "";
    /**
     * Built in onCreate on the main thread, so its messages are handled there and may touch views,
     * while MyThread only posts to it.
     */
    private MyHandler handler;
    private ProgressBar pbPic1;
    private ProgressBar pbPic2;
    private ProgressBar pbPic3;
    private ImageView ivPic1;
    private ImageView ivPic2;
    private ImageView ivPic3;
	private EditText etTitle;
	private EditText etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        MainApplication.getInstance().addAtt(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.ivNewPost).setOnClickListener(this);
        pbPic1 = (ProgressBar) findViewById(R.id.pbPic1);
        pbPic2 = (ProgressBar) findViewById(R.id.pbPic2);
        pbPic3 = (ProgressBar) findViewById(R.id.pbPic3);
        ivPic1 = (ImageView) findViewById(R.id.ivPic1);
        ivPic1.setOnClickListener(this);
        ivPic2 = (ImageView) findViewById(R.id.ivPic2);
        ivPic2.setOnClickListener(this);
        ivPic3 = (ImageView) findViewById(R.id.ivPic3);
        ivPic3.setOnClickListener(this);
        findViewById(R.id.ivPicDel1).setOnClickListener(this);
        findViewById(R.id.ivPicDel2).setOnClickListener(this);
        findViewById(R.id.ivPicDel3).setOnClickListener(this);
        etTitle = (EditText) findViewById(R.id.etTitle);
        etContent = (EditText) findViewById(R.id.etContent);
        handler = new MyHandler();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so the analytics service records time spent on the
		// "newPost" page.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("newPost");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("newPost");
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Builds a POST to the "new_post" endpoint. Its listener branches on the reply's "e" field: 0
     * finishes the screen, 1 and 2 go to the matching Tool handlers, and any other value goes to
     * Tool.onEO.
     */
    private NStringRequest newPostRequest() {
        return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("new_post"), new Response.Listener<String>() {
            public void onResponse(String result) {
                Tool.logd("new_post", result);
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("e");
                    switch (code) {
                        case 0:
                            onE0();
                            break;
                        case 1:
                            Tool.onE1("new_post", ActivityNewPost.this);
                            break;
                        case 2:
                            Tool.onE2("new_post", ActivityNewPost.this);
                            break;
                        default:
                            Tool.onEO("new_post", ActivityNewPost.this);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Tool.loge("new_post", "VolleyError");
                // The screen stays open after a network error, so the user can press send again.
                Toast.makeText(ActivityNewPost.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when the request is sent, so it picks up the title, content and
            // keys as they are at that moment, including keys MyThread has just set.
            protected Map<String, String> getParams() throws AuthFailureError {
                return InterfaceInputParams.new_post("new", "", "", Session.getSnId(), title, content, pic1_url, pic2_url, pic3_url);
            }
        };
    }

    /**
     * Handles only RESULT_OK. requestCode is the slot number passed in onClick, so code 2 fills
     * slot 2. For example, a file URI with path /sdcard/a.jpg under code 1 stores that path in
     * pic1 and shows an 81 by 110 thumbnail.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String filePath = "";
            if (data.getScheme().equals("file")) {
                filePath = data.getData().getPath();
            } else if (data.getScheme().equals("content")) {
                // A content URI is turned into a file path through the DATA column. With no such
                // column, row or path, filePath stays empty and the slot is left as it was.
                filePath = Tool.getImagePath(this, data.getData());
            } else {
                // For any other scheme, filePath stays empty and the slot keeps its earlier
                // picture.
                Toast.makeText(this, R.string.image_not_recognition, Toast.LENGTH_SHORT).show();
            }
            if (filePath != null && !filePath.equals("")) {
                switch (requestCode) {
                    case 1:
                        pic1 = filePath;
                        ivPic1.setImageBitmap(Tool.getSmallBitmap(pic1, 81, 110));
                        break;
                    case 2:
                        pic2 = filePath;
                        ivPic2.setImageBitmap(Tool.getSmallBitmap(pic2, 81, 110));
                        break;
                    case 3:
                        pic3 = filePath;
                        ivPic3.setImageBitmap(Tool.getSmallBitmap(pic3, 81, 110));
                        break;
                }
            }
        }
    }

    public void onE0() {
        Toast.makeText(this, R.string.new_post_success, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the starting activity that a post was created before this screen closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivNewPost:
            	// The checks run in the order title over 50, title under 5, content over 2000 and
            	// content under 5 characters. The first that fails shows its message and breaks
            	// out, so nothing is sent. For example, a title "Hi" of 2 characters gets the
            	// title_short message.
            	if((etTitle.getText().toString().length()>50)){
            		Toast.makeText(this, R.string.title_long, Toast.LENGTH_SHORT).show();
            		break;
            	}
            	if((etTitle.getText().toString().length()<5)){
            		Toast.makeText(this, R.string.title_short, Toast.LENGTH_SHORT).show();
            		break;
            	}
            	if((etContent.getText().toString().length()>2000)){
            		Toast.makeText(this, R.string.content_long, Toast.LENGTH_SHORT).show();
            		break;
            	}
            	if((etContent.getText().toString().length()<5)){
            		Toast.makeText(this, R.string.content_short, Toast.LENGTH_SHORT).show();
            		break;
            	}
                // Stored in fields because the request reads them later, possibly after the worker
                // thread has run.
                title = etTitle.getText().toString();
                content = etContent.getText().toString();
                // Goes straight to the request only when all three slots are empty, since no keys
                // are needed.
                if (pic1.equals("") & pic2.equals("") & pic3.equals("")) {
                    newPost();
                } else {
                    // Shows a bar only for filled slots, matching the slots MyThread will upload
                    // and MyHandler will later hide.
                    if (!pic3.equals("")) {
                        pbPic3.setVisibility(View.VISIBLE);
                    }
                    if (!pic2.equals("")) {
                        pbPic2.setVisibility(View.VISIBLE);
                    }
                    if (!pic1.equals("")) {
                        pbPic1.setVisibility(View.VISIBLE);
                    }
                    // The upload runs off the main thread, and the post is sent from the end of
                    // run instead of from here.
                    new MyThread().start();
                    Toast.makeText(this, R.string.upload_picture_please_wait, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivPic1:
                // Each slot asks for an image with its own request code, 1 to 3, which
                // onActivityResult switches on.
                Intent pickPic1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPic1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickPic1, 1);
                break;
            case R.id.ivPic2:
                Intent pickPic2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPic2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickPic2, 2);
                break;
            case R.id.ivPic3:
                Intent pickPic3 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPic3.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickPic3, 3);
                break;
            // Clearing the path also keeps the slot out of the upload in MyThread, and clearing
            // the key keeps an earlier attempt's picture out of the post.
            case R.id.ivPicDel1:
                pic1 = "";
                pic1_url = "";
                ivPic1.setImageResource(R.drawable.add);
                break;
            case R.id.ivPicDel2:
                pic2 = "";
                pic2_url = "";
                ivPic2.setImageResource(R.drawable.add);
                break;
            case R.id.ivPicDel3:
                pic3 = "";
                pic3_url = "";
                ivPic3.setImageResource(R.drawable.add);
                break;
        }
    }

    private void newPost() {
        // Adds the request under the tag "newPost" to the application's shared request queue.
        MainApplication.getInstance().addToRequestQueue(newPostRequest(), "newPost");
    }

    /**
     * Receives one message per uploaded slot from MyThread. Failures also show a message naming
     * the slot.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 carries the slot: a positive value (1 to 3) means the upload succeeded, and a
            // negative value means it threw or was not OK. Both hide that slot's progress bar.
            switch (msg.arg1) {
                case 1:
                    pbPic1.setVisibility(View.GONE);
                    break;
                case 2:
                    pbPic2.setVisibility(View.GONE);
                    break;
                case 3:
                    pbPic3.setVisibility(View.GONE);
                    break;
                case -1:
                    pbPic1.setVisibility(View.GONE);
                    Toast.makeText(ActivityNewPost.this, R.string.pic1_upload_fail, Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    pbPic2.setVisibility(View.GONE);
                    Toast.makeText(ActivityNewPost.this, R.string.pic2_upload_fail, Toast.LENGTH_SHORT).show();
                    break;
                case -3:
                    pbPic3.setVisibility(View.GONE);
                    Toast.makeText(ActivityNewPost.this, R.string.pic3_upload_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Uploads the filled slots one after another in the order 1, 2, 3, then sends the post.
     * Because each upload blocks until it gets a response, every key is settled before newPost
     * runs.
     */
    class MyThread extends Thread {

        @Override
        public void run() {
            super.run();
            Message msg;
            if (!pic1.equals("")) {
                msg = handler.obtainMessage();
                try {
                    // Each picture is re-encoded through Tool.getSmallByte with 512, 512 and 100,
                    // so the uploaded bytes come from that call and not from the original file.
                    byte[] data = Tool.getSmallByte(pic1, 512, 512, 100);
                    // The key joins "post", the session id and the current time in milliseconds.
                    // For example, session id 42 at time 1234567 gives "post421234567". The same
                    // key is used to ask for the upload token, so token and upload match.
                    pic1_url = "post" + Session.getSnId() + String.valueOf(System.currentTimeMillis());
                    com.qiniu.http.Response res = MainApplication.getInstance()
                            .getUploadManager().put(data, pic1_url, MainApplication.getInstance().getUpToken(pic1_url));
                    // arg1 becomes 1 only when the response is OK, and -1 otherwise, as when put
                    // throws.
                    msg.arg1 = res.isOK() ? 1 : -1;
                } catch (Exception e) {
                    Tool.loge("QiniuException", "uploadError");
                    msg.arg1 = -1;
                }
                // A picture that was not stored is left out of the post.
                if (msg.arg1 < 0)
                    pic1_url = "";
                // Sent only after pic1_url is settled, so the handler never runs ahead of the key
                // the post will use.
                handler.sendMessage(msg);
            }
            // Same steps as slot 1, with 2 and -2 as the message values.
            if (!pic2.equals("")) {
                msg = handler.obtainMessage();
                try {
                    byte[] data = Tool.getSmallByte(pic2, 512, 512, 100);
                    pic2_url = "post" + Session.getSnId() + String.valueOf(System.currentTimeMillis());
                    com.qiniu.http.Response res = MainApplication.getInstance()
                            .getUploadManager().put(data, pic2_url, MainApplication.getInstance().getUpToken(pic2_url));
                    msg.arg1 = res.isOK() ? 2 : -2;
                } catch (Exception e) {
                    Tool.loge("QiniuException", "uploadError");
                    msg.arg1 = -2;
                }
                if (msg.arg1 < 0)
                    pic2_url = "";
                handler.sendMessage(msg);
            }
            // Same steps as slot 1, with 3 and -3 as the message values.
            if (!pic3.equals("")) {
                msg = handler.obtainMessage();
                try {
                    byte[] data = Tool.getSmallByte(pic3, 512, 512, 100);
                    pic3_url = "post" + Session.getSnId() + String.valueOf(System.currentTimeMillis());
                    com.qiniu.http.Response res = MainApplication.getInstance()
                            .getUploadManager().put(data, pic3_url, MainApplication.getInstance().getUpToken(pic3_url));
                    msg.arg1 = res.isOK() ? 3 : -3;
                } catch (Exception e) {
                    Tool.loge("QiniuException", "uploadError");
                    msg.arg1 = -3;
                }
                if (msg.arg1 < 0)
                    pic3_url = "";
                handler.sendMessage(msg);
            }
            // The post is sent after every selected picture has been tried, whatever the upload
            // outcomes, with the keys of the pictures that were stored.
            newPost();
        }
    }
}
