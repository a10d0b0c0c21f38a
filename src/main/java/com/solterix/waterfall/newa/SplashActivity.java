/*
 * Shows a splash screen while a background thread loads three things from the server in turn:
 * category icons, an ad ID and ringtone categories. Each result is parsed into static arrays or
 * fields on Constants. Each good response is also queued in the private preferences file, so a
 * launch where a request gets no response can fall back to the last cached text. The worker thread
 * shares the activity's preferences editor and one HTTP client across all three requests. It
 * commits the editor once at the end, then signals mHandler, which opens MainActivity and closes
 * this screen.
 */
package com.solterix.waterfall.newa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SplashActivity extends Activity {

    /**
     * Preferences file "sharepref", holding the last good icon JSON, ad ID and tone JSON under the
     * keys iconpath, admob and toneinfo.
     */
    private SharedPreferences mSharedPre;
    /**
     * Collects the worker thread's writes; none reach storage until the single commit after all
     * three requests.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences shared;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        this.mSharedPre = getSharedPreferences("sharepref", Context.MODE_PRIVATE);
        this.mEditor = this.mSharedPre.edit();

        //开启一条新的线程，进行与服务器的网络通信
        new Thread(){
            @Override
            public void run() {
                //1.获取分类图标列表
                HttpPost iconPost = new HttpPost(Constants.getIconPath);
                // Shared by all three requests below, which run one after another, and shut down
                // only after the last one.
                HttpClient httpClient = new DefaultHttpClient();

                HttpResponse httpRes = null;
                String strResult = null;
                JSONArray jsonArray = null;

                try {
                    // Both exceptions are swallowed silently here, leaving httpRes null, which
                    // selects the cached-JSON branch below.
                    httpRes = httpClient.execute(iconPost);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }

                // With no response, the cached JSON is used instead. If nothing usable was ever
                // cached, the Constants arrays keep whatever they held before.
                if(httpRes == null){
                    // The null default marks a missing cache entry, so parsing is skipped.
                    strResult = mSharedPre.getString("iconpath", null);
                    if(strResult != null){
                        try {
                            // A malformed cached string leaves jsonArray null, which skips the
                            // Constants update below.
                            jsonArray = new JSONArray(strResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //到此，json解析完毕
                    }
                    if(jsonArray != null){
                        //3.解析出的分类名和分类对应的服务器图标路径
                        String[] cName = new String[jsonArray.length()];
                        String[] cCode = new String[jsonArray.length()];
                        String[] cPath = new String[jsonArray.length()];
                        Log.i("jsonArray.length", "length" + jsonArray.length());
                        for(int i=0; i < jsonArray.length(); i++){
                            // The three arrays are parallel: entry i of the JSON fills index i of
                            // each. If an entry lacks a key, the exception stops that entry at the
                            // failing field. For an entry missing only code, cName keeps its value
                            // while cCode and cPath stay null at that index, and the loop goes on
                            // with the next entry.
                            try {
                                cName[i] = jsonArray.getJSONObject(i).getString("cName");
                                cCode[i] = jsonArray.getJSONObject(i).getString("code");
                                cPath[i] = jsonArray.getJSONObject(i).getString("cPath");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        //4.保存图标路径信息到全局常量Constants类里
                        Constants.mCateCode = cCode;
                        Constants.mCateName = cName;
                        Constants.mCatePathURL = cPath;
                    }
                }else{
                    // A non-200 response, or a body that can't be read or isn't a JSON array,
                    // updates neither Constants nor the cache.
                    if(httpRes.getStatusLine().getStatusCode() == 200){
                        try {
                            //2.得到服务器返回的结果，并转化为json
                            strResult = EntityUtils.toString(httpRes.getEntity());
                            Log.i("strResult", strResult);
                            // The raw text, not the parsed array, is what gets cached, so a later
                            // launch with no response re-parses the same server output with the
                            // code above.
                            jsonArray = new JSONArray(strResult);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //到此，json解析完毕
                    }
                    if(jsonArray != null){
                        //3.解析出的分类名和分类对应的服务器图标路径
                        String[] cName = new String[jsonArray.length()];
                        String[] cCode = new String[jsonArray.length()];
                        String[] cPath = new String[jsonArray.length()];
                        Log.i("jsonArray.length", "length" + jsonArray.length());
                        for(int i=0; i < jsonArray.length(); i++){
                            // Same per-entry handling as the cached branch: a missing key leaves
                            // nulls from that field onward, for that index only.
                            try {
                                cName[i] = jsonArray.getJSONObject(i).getString("cName");
                                cCode[i] = jsonArray.getJSONObject(i).getString("code");
                                cPath[i] = jsonArray.getJSONObject(i).getString("cPath");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        //4.保存图标路径信息到全局常量Constants类里
                        Constants.mCateCode = cCode;
                        Constants.mCateName = cName;
                        Constants.mCatePathURL = cPath;

                        // Queued only, and only when this response parsed as a JSON array; the
                        // commit after the last request writes it.
                        mEditor.putString("iconpath", strResult);
                    }
                }

                //1.1从服务器获取admob广告公司ID
                HttpPost adPost = new HttpPost(Constants.getAdmob);
                // Reset so a response or body left over from the icon request cannot pass for this
                // request's result. Aborting the icon request frees the client's one connection,
                // which a non-200 answer, whose body is never read, still holds.
                iconPost.abort();
                httpRes = null;
                strResult = null;
                try {
                    httpRes = httpClient.execute(adPost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(httpRes == null){
                    // Unlike the icon branch, a missing response always overwrites ADMOB, with the
                    // cached ID or an empty string if none was cached. A non-200 response instead
                    // leaves ADMOB as it was.
                    Constants.ADMOB = mSharedPre.getString("admob", "");
                }
                else{
                    if(httpRes.getStatusLine().getStatusCode() == 200){
                        //得到服务器返回的结果
                        try {
                            strResult = EntityUtils.toString(httpRes.getEntity());
                            Log.i("strResult", strResult);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Takes the text after the last colon, skipping two characters, and drops
                        // the last two. For {"id":"abc"} the last colon is at 5, so substring(7,
                        // 10) yields abc. A body that could not be read, has no colon or is too
                        // short for that leaves the ID and the cache as they were.
                        if(strResult != null && strResult.lastIndexOf(":") >= 0
                                && strResult.lastIndexOf(":") + 2 <= strResult.length() - 2){
                            Constants.ADMOB = strResult.substring(strResult.lastIndexOf(":")+2,strResult.length()-2);
                            // Caches the extracted ID, not the whole body, so the fallback above
                            // can use it directly.
                            mEditor.putString("admob", Constants.ADMOB);
                        }
                    }
                }

                //2.1 获取铃声分类列表
                HttpPost tonePost = new HttpPost(Constants.getToneInfoPath);
                // Reset so the ad request's response, or the icons' parsed body, is not mistaken for
                // this one; the ad request is aborted as the icon request was.
                adPost.abort();
                httpRes = null;
                strResult = null;
                jsonArray = null;
                try {
                    httpRes = httpClient.execute(tonePost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(httpRes == null) {
                    // The toneinfo entry holds the last tone JSON that parsed. This path mirrors
                    // the icon fallback but fills only names and codes.
                    strResult = mSharedPre.getString("toneinfo", null);
                    if(strResult != null) {
                        Log.i("strResult", strResult);
                        try {
                            jsonArray = new JSONArray(strResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //到此，json解析完毕
                    }
                    if(jsonArray != null) {
                        //3.解析出的铃声分类名和分类对应的编号
                        String[] cName = new String[jsonArray.length()];
                        String[] cCode = new String[jsonArray.length()];
                        Log.i("jsonArray.length", "length" + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                // cName and cCode stay parallel by index; an entry lacking code
                                // keeps its name with a null code.
                                cName[i] = jsonArray.getJSONObject(i).getString("cName");
                                cCode[i] = jsonArray.getJSONObject(i).getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Both tone arrays are built from the same JSON array and replaced
                        // together, so their lengths match.
                        Constants.mToneCateCode = cCode;
                        Constants.mToneCateName = cName;
                    }
                }
                else{
                    // As for the icons, only a readable JSON array updates Constants and the cache.
                    if(httpRes.getStatusLine().getStatusCode() == 200) {
                        //得到服务器返回的结果，并转化为json
                        try {
                            strResult = EntityUtils.toString(httpRes.getEntity());
                            Log.i("strResult", strResult);
                            jsonArray = new JSONArray(strResult);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //到此，json解析完毕
                    }
                    if(jsonArray != null) {

                        //3.解析出的铃声分类名和分类对应的编号
                        String[] cName = new String[jsonArray.length()];
                        String[] cCode = new String[jsonArray.length()];
                        Log.i("jsonArray.length", "length" + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                cName[i] = jsonArray.getJSONObject(i).getString("cName");
                                cCode[i] = jsonArray.getJSONObject(i).getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Constants.mToneCateCode = cCode;
                        Constants.mToneCateName = cName;
                        // Cached verbatim, as with the icon list, and stored by the commit below.
                        mEditor.putString("toneinfo", strResult);
                    }
                }

                // Closes the connections the three requests left open.
                httpClient.getConnectionManager().shutdown();
                // One commit stores every queued entry at once. commit writes synchronously,
                // blocking this worker thread rather than the UI thread.
                mEditor.commit();
                // Sent only after all three requests finish or fail, so the splash stays up for
                // their combined duration, including any network timeouts.
                mHandler.sendEmptyMessage(0);
            }
        }.start();

	}

    /**
     * Created while the activity is constructed on the main thread, so this Handler uses the main
     * looper and handleMessage runs there. That lets the worker thread trigger navigation.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Cases 0 and 1 act the same: open MainActivity and finish this screen, so Back
                // from MainActivity does not return here.
                case 0:
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
			        finish();
                    break;
                case 1:
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    break;
            }
            // Any other what value gets only the base Handler's handling.
            super.handleMessage(msg);
        }
    };
}
