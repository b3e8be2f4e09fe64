/*
 * Turns raw agreement data into display-ready items for AgreementDialog. buildAgreementList copies
 * each title, builds a spanned message and fills in the shared confirm and cancel labels from
 * string resources. buildSpannedText marks every occurrence of each link's text with a
 * ClickableSpan that opens the link's url in the SDK's web activity. Link color is resolved from a
 * resource each time the span is drawn, and underlining is turned off. Null or empty input
 * produces null rather than an empty list.
 */
package app.agreement;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import app.util.AppContext;

import colors.ColorUtil;

import com.tencent.privaza.opensdk.activity.WGAWebActivity;

import java.util.ArrayList;
import java.util.List;

import resid.LayoutIds;
import resid.StringIds;

public class AgreementParser {

    // Marks every occurrence of each link text as a clickable span that opens its url
    private CharSequence buildSpannedText(String text, List<LinkInfo> links, final int linkColor) {
        // Spans are set on a copy of the text, and occurrences are searched in the plain text, so
        // earlier spans never shift later positions.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        if (links != null) {
            for (LinkInfo linkinfo : links) {
                // An empty link text would make indexOf return the same position forever with a
                // length of zero, so such links are skipped to avoid an endless loop.
                if (TextUtils.isEmpty(linkinfo.text)) {
                    continue;
                }
                int linkLength = linkinfo.text.length();
                int pos = text.indexOf(linkinfo.text);
                while (pos >= 0) {
                    // Each occurrence gets its own span object, because one span instance can only
                    // cover a single range in the builder.
                    final LinkInfo target = linkinfo;
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            // A link without a url still renders in link color but does nothing
                            // when tapped.
                            if (!TextUtils.isEmpty(target.url)) {
                                WGAWebActivity.launch(target.url, null);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(ColorUtil.getColor(AppContext.appContext, linkColor));
                            ds.setUnderlineText(false);
                        }
                    };
                    style.setSpan(clickableSpan, pos, pos + linkLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching again from the end of the current match skips overlaps: in "see
                    // Terms and Terms" with link text "Terms", spans cover 4..9 and then 14..19.
                    pos = text.indexOf(linkinfo.text, pos + linkLength);
                }
            }
        }
        return style;
    }

    /**
     * Every item gets the same confirm and cancel labels and the same link color.
     */
    public List buildAgreementList(List<AgreementInfo> agreementInfo) {
        if (agreementInfo != null && !agreementInfo.isEmpty()) {
            List<AgreementItem> list = new ArrayList<>();
            for (AgreementInfo item : agreementInfo) {
                AgreementItem agreementItem = new AgreementItem();
                agreementItem.title = item.title;
                agreementItem.message = buildSpannedText(item.text, item.links, LayoutIds.linkColor);
                agreementItem.confirmText = AppContext.appContext.getString(StringIds.positiveText);
                agreementItem.cancelText = AppContext.appContext.getString(StringIds.negativeText);
                list.add(agreementItem);
            }
            return list;
        }
        // Returning null instead of an empty list leads AgreementDialog.show to report acceptance
        // at once.
        return null;
    }
}
