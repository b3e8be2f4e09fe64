package web;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galrovio.GameAssistant.R;

import java.util.Map;

/**
 * The page of WGAWebActivity: a bar with exit, title and share above the WebView. create() puts
 * it into the activity and loads the URL once the activity has set the WebView up.
 */
public class WebPage {
    private final View root;
    private final WebView webView;
    private final TextView title;
    private final View exitButton;
    private final View shareButton;
    private final View progress;

    private WebPage(Activity activity) {
        // Inflated with no parent, so the root's own layout_ attributes are dropped;
        // setContentView gives it the whole window.
        root = activity.getLayoutInflater().inflate(R.layout.privaza_web_page, null);
        webView = root.findViewById(R.id.privaza_web_view);
        title = root.findViewById(R.id.privaza_web_title);
        exitButton = root.findViewById(R.id.privaza_web_exit);
        shareButton = root.findViewById(R.id.privaza_web_share);
        progress = root.findViewById(R.id.privaza_web_progress);
    }

    public static WebPage create(Activity activity, final String url, String title, final Map<String, String> headers) {
        final WebPage page = new WebPage(activity);
        activity.setContentView(page.root);
        // A null title leaves the layout's own text in place.
        if (title != null) {
            page.title.setText(title);
        }
        // A null or empty URL loads nothing, leaving an empty WebView.
        if (!TextUtils.isEmpty(url)) {
            // Posted, so that the activity's clients and JS bridge are on the WebView first.
            page.webView.post(new Runnable() {
                @Override
                public void run() {
                    // Even an empty header map takes the header form of loadUrl.
                    if (headers != null) {
                        page.webView.loadUrl(url, headers);
                    } else {
                        page.webView.loadUrl(url);
                    }
                }
            });
        }
        return page;
    }

    public WebView getWebView() {
        return webView;
    }

    public TextView getTitle() {
        return title;
    }

    public View getExitButton() {
        return exitButton;
    }

    public View getShareButton() {
        return shareButton;
    }

    // The page has loaded: the progress bar goes.
    public void onPageLoaded() {
        // GONE rather than INVISIBLE, so the bar frees its space; nothing here shows it again.
        progress.setVisibility(View.GONE);
    }

    // The page can be used: it takes the keys.
    public void onPageReady() {
        // Focus goes to the WebView so that key and keyboard input reach the page.
        webView.requestFocus();
    }
}
