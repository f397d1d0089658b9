/*
 * Wraps another drawable and draws, below it, a white rounded box with one or more centred text
 * lines and a border in a per-instance colour. The paints and box spacer are static, so initPaint
 * configures them for every instance at once. draw stretches the inner drawable to this drawable's
 * bounds, paints it, then paints the box, and finally widens its own bounds to cover both the icon
 * and the box. Intrinsic size reports only the inner drawable.
 */
package it.drabevan.semcaskel.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

public class ARMixDrawable extends Drawable {

    private final Drawable drw;
    /**
     * One entry per line, split on newlines in the constructor.
     */
    private final String[] text;
    private Rect boxRect;
    private static Paint pText, pTextBold, pBoxBG, pBoxBorder;
    private int clr;
    /**
     * Horizontal padding on each side of the text and extra box height. It is 10 until initPaint
     * replaces it for all instances.
     */
    private static int boxSpacer = 10;
    private Rect unionRect;

    private boolean useBold = false;

    static {
        pText = new Paint();
        pText.setAntiAlias(true);
        pText.setStyle(Paint.Style.FILL);
        pText.setColor(Color.BLACK);
        pText.setTypeface(Typeface.DEFAULT);
        pText.setTextAlign(Paint.Align.CENTER);

        // Starts from a copy of the regular paint and switches it to the bold typeface.
        pTextBold = new Paint(pText);
        pTextBold.setAntiAlias(true);
        pTextBold.setStyle(Paint.Style.FILL);
        pTextBold.setColor(Color.BLACK);
        pTextBold.setTypeface(Typeface.DEFAULT_BOLD);
        pTextBold.setTextAlign(Paint.Align.CENTER);

        pBoxBG = new Paint();
        pBoxBG.setAntiAlias(true);
        pBoxBG.setStyle(Paint.Style.FILL);
        pBoxBG.setColor(Color.WHITE);

        pBoxBorder = new Paint();
        pBoxBorder.setAntiAlias(true);
        pBoxBorder.setStyle(Paint.Style.STROKE);
        pBoxBorder.setStrokeWidth(2.5f);
    }
    public ARMixDrawable(String text,int backColor, Drawable drw) {
        this.text = text.split("\n");
        this.clr = backColor;
        this.drw = drw;
    }

    public static void initPaint(Context ctx) {
        // Reads the colour and dimensions from resources and forwards them to the overload below.
        initPaint(AppConfig.STD_FONT, AppConfig.AB_FONT, ctx.getResources().getColor(R.color.quasinero), ctx.getResources().getDimension(R.dimen.ar_font_size), ctx.getResources().getDimensionPixelSize(R.dimen.ar_tapSpacer));
    }

    public static void initPaint(Typeface stdFont, Typeface bldFont, int textColor, float textSize, int tapSpacer) {
        pText.setTypeface(stdFont);
        pText.setColor(textColor);
        pText.setTextSize(textSize);

        pTextBold.setTypeface(bldFont);
        pTextBold.setColor(textColor);
        pTextBold.setTextSize(textSize);

        // A static field, so the new spacing applies to every instance drawn afterwards.
        ARMixDrawable.boxSpacer = tapSpacer;
    }

    public ARMixDrawable(String text,int backColor, Drawable drw, boolean useBold) {
        this(text, backColor, drw);
        // This flag makes getTextPaint return the bold paint for this instance only.
        this.useBold = useBold;
    }

    @Override
    public int getIntrinsicHeight() {
        return drw.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drw.getIntrinsicWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        drw.setBounds(getBounds());
        drw.draw(canvas);

        //INIZIO BOX
        float textWidth = -1;
        // Takes the widest line. split yields at least one entry, so the starting value of -1 is
        // replaced. For example, widths of 80 and 120 with a spacer of 10 give 140, so tW2 is 70.
        for(String s : text)
            textWidth = Math.max(textWidth, getTextPaint().measureText(s));
        textWidth = textWidth + boxSpacer*2;

        int tW2 = (int) (textWidth/2);
        // Centres the box horizontally on the bounds, with its top at the bounds' bottom and its
        // height equal to the spacer plus lines times text size. For example, 2 lines at 20 px
        // with a spacer of 10 give 50 px.
        boxRect = new Rect(getBounds().left + getBounds().width()/2 - tW2, getBounds().top + getBounds().height(),
                getBounds().right - getBounds().width()/2 + tW2, getBounds().top + getBounds().height() + boxSpacer + (int) (text.length * getTextPaint().getTextSize()));
        canvas.drawRoundRect(new RectF(boxRect),8,8,pBoxBG);

        // The background is filled first, then the border is stroked in this instance's colour
        // with the same 8 px corner radius.
        pBoxBorder.setColor(clr);
        canvas.drawRoundRect(new RectF(boxRect),8,8,pBoxBorder);

        // Each baseline sits (i+1) text heights below the bounds' bottom, centred on the bounds.
        for(int i=0; i< text.length; i++)
            canvas.drawText(text[i], getBounds().left + getBounds().width() / 2, getBounds().top + getBounds().height() + (i + 1) * getTextPaint().getTextSize(), getTextPaint());
        // The union of box and icon becomes the new bounds, so getBounds() afterwards reports the
        // whole drawn area.
        unionRect = new Rect(boxRect);
        unionRect.union(drw.getBounds());
        setBounds(unionRect);
    }

    private Paint getTextPaint() {
        if(useBold)
            return pTextBold;
        return pText;
    }

    @Override
    public void setAlpha(int alpha) {
        // Sets alpha on the static regular paint, which every instance shares.
        pText.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        pText.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
