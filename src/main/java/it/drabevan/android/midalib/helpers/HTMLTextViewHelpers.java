// Stand-in for midalib's HTMLTextViewHelpers (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Markdown or HTML text in a TextView, with its links sent to a listener.
 */
public class HTMLTextViewHelpers {

    public interface TextViewLinkClickListener {
        void onClick(String url);
    }

    /**
     * In-app links (a scheme other than http(s), such as semca://) go to inner, when given; any
     * other link opens in the browser.
     */
    public static TextViewLinkClickListener defaultListener(Activity activity, TextViewLinkClickListener inner) {
        return url -> {
            if (!url.startsWith("http") && url.contains("://")) {
                if (inner != null)
                    inner.onClick(url);
            } else
                IntentHelper.openWeb(activity, url);
        };
    }

    public static void initMarkdownTextView(TextView tv, String markdown, TextViewLinkClickListener listener) {
        setTextViewHTML(tv, markdownToHtml(markdown), listener);
    }

    /** Without a listener, links keep their plain behaviour (an ACTION_VIEW of the URL). */
    public static void setTextViewHTML(TextView tv, String html, TextViewLinkClickListener listener) {
        Spanned spanned = Html.fromHtml(html != null ? html : "",
                Html.FROM_HTML_MODE_LEGACY | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM);
        SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
        if (listener != null)
            for (URLSpan span : sb.getSpans(0, sb.length(), URLSpan.class)) {
                final String url = span.getURL();
                int start = sb.getSpanStart(span), end = sb.getSpanEnd(span), flags = sb.getSpanFlags(span);
                sb.removeSpan(span);
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClick(url);
                    }
                }, start, end, flags);
            }
        int len = sb.length();
        while (len > 0 && Character.isWhitespace(sb.charAt(len - 1)))
            len--;
        sb.delete(len, sb.length());
        tv.setText(sb);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A small markdown subset: paragraphs, # headings, - / * / + and numbered lists, **bold**,
     * *italic*, [text](url), a line break after two trailing spaces. Inline HTML passes through.
     */
    static String markdownToHtml(String md) {
        if (md == null)
            return "";
        StringBuilder html = new StringBuilder();
        StringBuilder para = new StringBuilder();
        String list = null;
        for (String raw : md.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            String line = raw.trim();
            String item = null, kind = null;
            boolean heading = line.matches("#{1,6}(\\s.*)?");
            if (line.matches("[-*+]\\s+.*")) {
                item = line.substring(1).trim();
                kind = "ul";
            } else if (line.matches("\\d+[.)]\\s+.*")) {
                item = line;
                kind = "ol";
            }
            if (line.isEmpty() || heading || item != null) {
                flushParagraph(html, para);
                if (list != null && !list.equals(kind)) {
                    html.append(list.equals("ul") ? "</ul>" : "</p>");
                    list = null;
                }
            }
            if (line.isEmpty())
                continue;
            if (item != null) {
                // Html.fromHtml shows no numbers for <ol>: numbered items keep their own text.
                if (list == null)
                    html.append(kind.equals("ul") ? "<ul>" : "<p>");
                else if (kind.equals("ol"))
                    html.append("<br>");
                html.append(kind.equals("ul") ? "<li>" + inline(item) + "</li>" : inline(item));
                list = kind;
            } else if (heading) {
                int level = 0;
                while (level < line.length() && line.charAt(level) == '#')
                    level++;
                level = Math.min(level, 6);
                html.append("<h").append(level).append('>').append(inline(line.replaceFirst("^#+\\s*", "").replaceFirst("\\s*#+$", "")))
                        .append("</h").append(level).append('>');
            } else {
                if (list != null) {
                    html.append(list.equals("ul") ? "</ul>" : "</p>");
                    list = null;
                }
                if (para.length() > 0)
                    para.append(para.toString().endsWith("<br>") ? "" : " ");
                para.append(inline(line));
                if (raw.endsWith("  ") || raw.endsWith("\\"))
                    para.append("<br>");
            }
        }
        flushParagraph(html, para);
        if (list != null)
            html.append(list.equals("ul") ? "</ul>" : "</p>");
        return html.toString();
    }

    private static void flushParagraph(StringBuilder html, StringBuilder para) {
        if (para.length() > 0) {
            html.append("<p>").append(para).append("</p>");
            para.setLength(0);
        }
    }

    private static String inline(String s) {
        if (s.endsWith("\\"))
            s = s.substring(0, s.length() - 1);
        s = s.replaceAll("\\[([^\\]]*)\\]\\(\\s*<?([^)\\s>]+)>?(?:\\s+\"[^\"]*\")?\\s*\\)", "<a href=\"$2\">$1</a>");
        s = s.replaceAll("\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*", "<b>$1</b>");
        s = s.replaceAll("(?<!\\w)__(?=\\S)(.+?)(?<=\\S)__(?!\\w)", "<b>$1</b>");
        s = s.replaceAll("\\*(?=\\S)(.+?)(?<=\\S)\\*", "<i>$1</i>");
        s = s.replaceAll("(?<!\\w)_(?=\\S)(.+?)(?<=\\S)_(?!\\w)", "<i>$1</i>");
        return s;
    }
}
