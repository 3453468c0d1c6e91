/*
 * Displays one dictionary entry in a web view and adds rating, saving, feedback and a
 * swipe-to-close mode. onCreate loads the page from the first source available: a saved .w file
 * under the dictionary's download folder, then the entry rendered from the local dictionary
 * database into an asset HTML template, then the url extra. It then reports the view to the
 * AppBrowse API and wires up the buttons. The popup menu reaches rating, saving and feedback by
 * calling those buttons' click handlers. Saving downloads the entry page into the same .w file and
 * records the entry through dbHelper, so later visits read from disk.
 */
package com.pelvavel.gdictionary.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.dalneto.api.web.Md5Utils;
import cn.edu.dalneto.api.web.MetaUtils;
import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.apihandler.StringApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.gson.Gson;
import com.pelvavel.gdictionary.db.AppDownloadApiUtils;
import com.pelvavel.gdictionary.db.DictionarySearchHelper;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.models.RatingItem;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SimpleThreadHandler;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;
import com.pelvavel.gdictionary.utils.WebUtils;
import com.pelvavel.gdictionary.utils.dlg.CustomDialog;
import com.pelvavel.gdictionary.views.RatingBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

public class DetailActivity extends Activity {
    private ImageView btnLeft;
    private ImageView btnRight;
    private WebView webview;
    private GestureDetector mGestureDetector;
    /**
     * Extras from the starting intent: dictId and entryid go into every API call and URL below,
     * and term names the saved file.
     */
    private String dictId;
    private String entryid;
    private String term;
    /**
     * Entry parsed from the model extra; only the save handler reads it, to fill the download row.
     */
    private EntryItem myitem;
    /**
     * Created near the end of onCreate, which finishes before any click can reach the save handler
     * that uses it.
     */
    private AppDownloadApiUtils dbHelper;
    /**
     * Swipe mode flag; it starts false, so the gesture detector sees no touches until the copy
     * menu item turns it on.
     */
    private boolean isfling=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_detail);

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat, hence the version check here and the
        // TargetApi note on the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        // Paints the status bar area in mainColor, which shows through once the bar is
        // translucent.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.mainColor);//通知栏所需颜色
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        this.dictId = intent.getStringExtra("dictid");
        this.term =intent.getStringExtra("term");
        this.entryid = intent.getStringExtra("entryid");
        myitem=new Gson().fromJson(intent.getStringExtra("model"), EntryItem.class);
        View header = findViewById(R.id.myHeader);
        btnLeft = header.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = header.findViewById(R.id.fragment_tag);
        tvTitle.setText(title);

        webview = findViewById(R.id.webView1);
        // JavaScript is on for all three sources; overview mode together with a wide viewport
        // scales the page to the screen width.
        webview.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webview.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        //判断是否已经下载

        String dataRoot = SysUtils.getDataRoot();
        // For example, dictId 12 gives the data root followed by /download/12; mkdirs also creates
        // any missing parent folders.
        String downloadRoot = dataRoot + "/download/" + dictId;

        if (!new File(downloadRoot).exists()) {
            new File(downloadRoot).mkdirs();
        }

        // The file is named by the MD5 of the term, so one term in one dictionary maps to one
        // file; the save handler builds the same path and must stay in step with this one.
        String wordFile = downloadRoot + "/" + Md5Utils.getMd5Str(term) + ".w";

        if (new File(wordFile).exists()) {
            //read and load
            try {
                FileInputStream inputStream = new FileInputStream(new File(wordFile));
                // available() is taken as the full file length, and a single read fills the
                // buffer.
                byte[] b = new byte[inputStream.available()];
                inputStream.read(b);
                inputStream.close();
                // Decoded as UTF-8, which matches the platform default charset that the save
                // handler uses for getBytes.
                String data = new String(b, "utf-8");
                //load: loadData would need "#" and "%" escaped, loadDataWithBaseURL takes the page as it is
                webview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            } catch (Exception e) {
                // A failed read leaves the web view empty; no other source is tried.
                e.printStackTrace();
            }
        } else if (GDictInfo.hasDBFile(this, dictId)) {
            DictionarySearchHelper helper = new DictionarySearchHelper(this,
                    GDictInfo.getDBFile(dictId));
            EntryItem entry = helper.getEntry(dictId, entryid);
            String html_template = getHtmlTemplate();
            // String.replace swaps every occurrence of each placeholder in the template for the
            // matching entry field.
            html_template = html_template.replace("{html_title}",
                    entry.getHtml_title());
            html_template = html_template.replace("{html}", entry.getHtml());


            html_template = html_template.replace("{etitle}", entry.getEtitle());
            html_template = html_template.replace("{TitleAllogeneic}", entry.getTitleAllogeneic());
            html_template = html_template.replace("{classification}", entry.getClassification());

            // Declared as gbk, the same charset getHtmlTemplate uses to decode the asset.
            webview.loadDataWithBaseURL(null, html_template, "text/html", "gbk", null);

        } else {

            // Last source: the url extra, fetched over the network.
            webview.loadUrl(url);
        }

        // Reports the view to the AppBrowse model. The empty onReturnCase override keeps the
        // default toast from appearing. The handler is built here on the main thread, so its
        // callbacks run there.
        new CaseApiHandler(this, "post", "AppBrowse", new String[] { "DictId", "Data" },
                new String[] { dictId, entryid }) {

            @Override
            public void onReturnCase(Case c) {

            }

        }.call();

        // A new PopupMenu is built on every press of the right header button.
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 构造PopupMenu对象,第二个参数指定PopupMenu依附的View
                PopupMenu popupMenu = new PopupMenu(DetailActivity.this, v);
                // 为PopupMenu设置菜单项单击监听器
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_collect://设置词频
                                // callOnClick runs the listener set on that view further down, so
                                // each menu item shares its code with the matching button.
                                findViewById(R.id.btnRating).callOnClick();
                                break;
                            case R.id.menu_save://保存文件
                                findViewById(R.id.btnSave).callOnClick();
                                break;
                            case R.id.menu_feedback://提交反馈
                                findViewById(R.id.btnFeedback).callOnClick();
                                break;
                            case R.id.menu_copy:
                                // Toggles swipe mode. False is copy mode: the detector is skipped
                                // and long presses can select text. True lets a horizontal fling
                                // act on the page.
                                isfling=!isfling;

                                if(!isfling)
                                {
                                    Toast.makeText(DetailActivity.this, "已启用复制模式，可以长按文本复制",
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(DetailActivity.this, "已关闭复制模式，侧滑可关闭详情",
                                            Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                        return false;
                    }
                });
                // 调用MenuInflater的inflate()方法读取菜单资源
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.detail_menu, popupMenu.getMenu());
                popupMenu.show();
            }
        });

        findViewById(R.id.btnRating).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fetches the current rating with a GET to AppRating, then builds the dialog in
                // runInFrontend on the main thread.
                StringApiHandler ratingApi = new StringApiHandler("get", "AppRating", new String[] { "DictId", "Data" },
                        new String[] { dictId, entryid }) {
                    @Override
                    protected void runInFrontend(String ret) {
                        View dlgView = LayoutInflater.from(DetailActivity.this).inflate(R.layout.dlg_layout_rb, null);
                        final RatingBar rb = dlgView.findViewById(R.id.rb);
                        // Gson returns null for a null or empty reply, so in that case the stars
                        // start at 0.
                        RatingItem ri = new Gson().fromJson(ret, RatingItem.class);
                        if(ri != null)
                        {
                            rb.setStar(ri.getRating());
                        }
                        else
                        {
                            rb.setStar(0);
                        }
                        CustomDialog.Builder builder = new CustomDialog.Builder(DetailActivity.this);
                        builder.setContentView(dlgView);
                        builder.setTitle("设置词频");
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Posts the chosen rating cut to an int, so 3.5 becomes 3; the
                                // reply's matching case appears as a toast through
                                // super.onReturnCase.
                                new CaseApiHandler(DetailActivity.this, "post","AppRating", new String[] {"DictId", "Data", "Rating"},
                                        new String[] { dictId, entryid, "" + ((int)rb.getRating())}) {

                                    @Override
                                    public void onReturnCase(Case c) {
                                        super.onReturnCase(c);
                                    }
                                }.call();
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        super.runInFrontend(ret);
                    }
                };
                // doInBackground starts the same work that call() does.
                ratingApi.doInBackground();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dataRoot = SysUtils.getDataRoot();
                // Same folder and file name as in onCreate, so once the page is saved it becomes
                // the first source the next time this term opens.
                String downloadRoot = dataRoot + "/download/" + dictId;

                if (!new File(downloadRoot).exists()) {
                    new File(downloadRoot).mkdirs();
                }

                final String wordFile = downloadRoot + "/" + Md5Utils.getMd5Str(term) + ".w";

                SimpleThreadHandler downloadApi = new SimpleThreadHandler() {

                    @Override
                    protected String runInBackend() {
                        String s = null;
                        try {
                            // Only DictId and EntryId vary per entry. Any exception while building
                            // or fetching leaves s null, and the front end reports that as a
                            // download failure.
                            String url = MetaUtils.getWebRoot(DetailActivity.this) + "MobileDetail/InfoById?AppId="
                                    + MetaUtils.getAppId(DetailActivity.this) + "&UserId=" + MetaUtils.getUserId()
                                    + "&DictId=" + dictId + "&EntryId=" + entryid;
                            s = WebUtils.getWebText(url);
                        } catch (Exception e) {
                        }
                        return s;
                    }

                    @Override
                    protected void runInFrontend(final String data) {

                        // A null or empty page counts as a failed download, and nothing is
                        // written.
                        if (data != null && !data.equals("")) {
                            try {
                                // The file is written only inside onGranted; the database row
                                // below is added without waiting for that callback.
                                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(DetailActivity.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        new PermissionsResultAction() {
                                            @Override
                                            public void onGranted() {
                                                try {
                                                    FileOutputStream fos = new FileOutputStream(new File(wordFile));
                                                    fos.write(data.getBytes());
                                                    fos.close();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            @Override
                                            public void onDenied(String permission) {
                                                Toast.makeText(DetailActivity.this,
                                                        "Sorry, we need the Storage Permission to do that",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                // Strips paragraph tags for the plain-text column, so
                                // <para>apple</para> becomes apple; the untouched body is passed
                                // as well.
                                String temp_etitle = myitem.getBody();
                                temp_etitle = temp_etitle.replace("<para>", "");
                                temp_etitle = temp_etitle.replace("</para>", "");
                                System.out.print("json:" + new Gson().toJson(myitem));
                                System.out.print("etitle:" + temp_etitle);
                                int addResult = dbHelper.addDownload(myitem.getEntryid(), dictId, myitem.getTitle(),
                                        temp_etitle, myitem.getBody(), myitem.getTitleAllogeneic(),
                                        myitem.getClassification(), data);
                                // addDownload returns 0 for a new row and 1 when the entry was
                                // already saved; any other value counts as failure.
                                if (addResult == 0) {

                                    Log.d("db", "insert successfully");
                                    Toast.makeText(DetailActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                                } else if (addResult == 1) {
                                    Toast.makeText(DetailActivity.this, "已保存", Toast.LENGTH_LONG).show();
                                } else {
                                    Log.d("db", "insert failed");
                                    Toast.makeText(DetailActivity.this, "保存失败",Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                // Any exception here, including one from the database insert, ends
                                // in the same failure toast.
                                ex.printStackTrace();
                                Toast.makeText(DetailActivity.this, "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(DetailActivity.this, "下载失败", Toast.LENGTH_LONG).show();
                        }
                        super.runInFrontend(data);
                    }
                };
                downloadApi.doInBackground();
            }
        });


        findViewById(R.id.btnFeedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try
                {
                    // Opens the feedback form in WebViewActivity, passing the ids and the term in
                    // the query string.
                    Intent intent=new Intent(DetailActivity.this, WebViewActivity.class);
                    Bundle bd=new Bundle();
                    bd.putString("title", "单词反馈");
                    // Only the term is URL-encoded, as UTF-8, because it may hold non-ASCII text
                    // or spaces; a space becomes +.
                    bd.putString("url", MetaUtils.getWebRoot(DetailActivity.this) + "MobileFeedback/Submit?AppId=" + MetaUtils.getAppId(DetailActivity.this)
                            + "&UserId=" + MetaUtils.getUserId() + "&EntryId=" + entryid+ "&DictId=" + dictId + "&Word=" + URLEncoder.encode(term, "utf-8"));
                    intent.putExtras(bd);
                    startActivity(intent);
                }
                catch(Exception ex)
                {
                    // URLEncoder declares an encoding exception, so the whole build sits in the
                    // try; on failure the user stays on this screen.
                    ex.printStackTrace();
                }


            }
        });

        dbHelper = new AppDownloadApiUtils(this);
        mGestureDetector=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                // Ignores flings that drift more than 100 px vertically or move slower than 150
                // px/s horizontally, and returns true so they count as handled.
                if(Math.abs(e1.getRawY() - e2.getRawY()) > 100
                        || Math.abs(velocityX) < 150) {
                    return true;
                }
                // Needs more than 200 px of horizontal travel. From x 600 to 350 is 250 px
                // leftward and calls next; from x 100 to 400 is 300 px rightward and calls pre.
                if(e1.getRawX() - e2.getRawX() > 200) {
                    next(null);
                }
                else if(e2.getRawX() - e1.getRawX() > 200) {
                    pre(null);
                }
                else {
                    // Shorter flings fall through to the default listener, which returns false.
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                return true;
            }
        });
    }


    public void next(View view) {

    }

    /**
     * A rightward swipe closes the detail screen, the same as the back arrow.
     */
    public void pre(View view) {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The detector sees events only in swipe mode; super still dispatches every event (the web
        // view's too) so the views keep working.
        if (isfling)
        {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets the bit and AND with the inverted mask clears it, leaving the window's other
            // flags as they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The change takes effect only once the edited params are written back to the window.
        win.setAttributes(winParams);
    }

    public String getHtmlTemplate() {
        String s = "";
        try {
            // Reads the whole asset in one go, using available() as its size, and decodes it as
            // GBK to match the charset passed to loadDataWithBaseURL.
            InputStream is = getAssets().open("detail_template.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            s = new String(buffer, "GBK");
        } catch (Exception ex) {
            // On failure s stays empty, so the placeholder replacements find nothing to replace.
            ex.printStackTrace();
        }

        return s;
    }

    @Override
    public Resources getResources() {
        //禁止app字体大小跟随系统字体大小调节
        Resources res = super.getResources();
        // setToDefaults resets every field, font scale included, so text keeps its default size
        // whatever the system font setting; this runs on every getResources call.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

}
