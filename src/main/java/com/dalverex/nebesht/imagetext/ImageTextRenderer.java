/*
 * configure fills the settings fields, resolves the typeface through FontCache and builds the
 * shared paint and canvas. render measures every line with that paint to find maxLineWidth, which
 * together with columnType sets the image width and each line's x. The line height,
 * lineSpacingScale and lineExtra set the image height and each line's y. Onto one bitmap it draws
 * the background, title, justified words, verse rules, footer and border, in that order. For the
 * footer, render changes the paint's size, typeface, underline, shadow and alpha and leaves them
 * set, so a later render uses them unless configure runs again.
 */
package com.dalverex.nebesht.imagetext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.graphics.ColorUtils;

import com.dalverex.nebesht.dashtestani.R;

import java.util.ArrayList;

/**
 * Draws poem lines onto a bitmap with optional title text, verse lines, a footer with the app
 * icon and short link, and a border. configure must run before render, because render uses the
 * paint and canvas made by initPaint.
 */
public class ImageTextRenderer {

    /**
     * Used to load fonts, the short URL string and the app icon.
     */
    private final Context context;
    /**
     * Pixel margins: render adds left and right to the image width and top and bottom to its
     * height.
     */
    private int     paddingTop,paddingLeft,paddingRight,paddingBottom;
    /**
     * Mode 2 and modes 3 and 4 place align 0 and align 1 lines in two columns on a wider image;
     * mode 4 also puts each align 0 line on the same row as the next line; other values centre
     * every line.
     */
    private int     columnType;
    /**
     * Used only by initPaint, which picks the paint style from it.
     */
    private int     textStyle;
    private int     textColor;
    private int     backgroundColor;
    private Typeface        typeface;
    private boolean         bold;
    private float           textSize;
    private Canvas  canvas;
    private Paint paint;
    private boolean shadowEnabled;
    private int shadowColor;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    /**
     * Number of spaces measured and added after each word.
     */
    private int spaceCount;
    /**
     * Widest line of the current render; it sets the image width, the column positions and the
     * width each line is justified to.
     */
    private float maxLineWidth;
    /**
     * Multiplier on the line height for each row step.
     */
    private float lineSpacingScale;
    /**
     * Extra pixels added after align 1 lines, or in mode 4 after any line whose align is not 0.
     */
    private float lineExtra;
    private boolean strokeEnabled;
    private int strokeColor;
    private int borderColor;
    private int titleColor;
    private float titleTextSize;
    private float strokeWidth;
    private boolean titleEnabled;
    private boolean borderEnabled;
    private float borderWidth;
    private float borderPadding;
    private float borderRadius;
    private boolean verseLineEnabled;
    private int verseLineColor;
    private float verseLineWidth;

    public ImageTextRenderer(Context context)
    {
        this.context = context;
    }

    /**
     * FontMetrics.top is negative, so bottom minus top is the full glyph extent, and the font's
     * leading is added to it.
     */
    private float getLineHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.bottom - metrics.top + metrics.leading;
    }

    /**
     * Sums each word's width with the spaces string appended, which matches how render advances x
     * after each word. For example, "ab cd" with one space measures "ab " plus "cd ". Splitting on
     * single spaces turns a double space into an empty word, which still counts the spaces.
     */
    private float measureLineWidth(String line, String spaces) {
        float width=0;
        String[] words;
        if(line==null || line.isEmpty()) return 0;
        words = line.split(" ");
        for (String word : words)
            width += paint.measureText(word.trim() + spaces);
        return width;
    }

    /**
     * In mode 4 only align 0 adds no advance. In other modes align 1 gets the extra gap. Here align
     * is the line's align value, not its position.
     */
    private float computeLineOffset(int align, float lineHeight) {
        // With lineHeight 50, scale 1.2 and extra 10: in mode 4, align 0 gives 0 and any other
        // align gives 70; in other modes, align 1 gives 70 and any other align gives 60.
        if(columnType==4) {
            return (align==0) ? 0f : lineHeight * lineSpacingScale + lineExtra;
        }
        if (align == 1) return lineHeight * lineSpacingScale + lineExtra;
        return lineHeight * lineSpacingScale;
    }

    /**
     * Scales the widest line by the mode's factor and rounds up before adding side padding; for
     * maxLineWidth 300, mode 2 gives 480, modes 3 and 4 give 660 and other modes give 330.
     */
    private int computeImageWidth() {
        double w;
        switch (columnType) {
            case 2:
                w = Math.ceil(1.6 * maxLineWidth);
                break;
            case 3:
            case 4:
                w = Math.ceil(2.2 * maxLineWidth);
                break;
            default:
                w = Math.ceil(1.1 * maxLineWidth);
                break;
        }
        return (int) w + paddingLeft + paddingRight;
    }

    /**
     * Height of the tight glyph bounds, not of the line box.
     */
    private float measureTextHeight(String str) {
        if(str==null || str.isEmpty()) return 0;
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        return bounds.height();
    }

    /**
     * Align 0 puts the line on the right and 1 on the left, for example 0.55 or 0.05 times
     * maxLineWidth in mode 2. Other values center it. In the default case the padding is taken off
     * and then added back, so centered lines ignore paddingLeft.
     */
    private float computeLineX(int align,int imgWidth) {
        // With maxLineWidth 300 and paddingLeft 20 in mode 3, align 0 gives 345 + 20 = 365 and
        // align 1 gives 15 + 20 = 35; in the default mode an image 370 wide gives (370 - 300) / 2
        // = 35.
        float x;
        switch (columnType) {
            case 2:
                if(align==0) x=1.55f*maxLineWidth-maxLineWidth;
                else if(align==1) x=1.05f*maxLineWidth-maxLineWidth;
                else x=(imgWidth-maxLineWidth)/2f;
                break;
            case 3:
            case 4:
                if(align==0) x=2.15f*maxLineWidth-maxLineWidth;
                else if(align==1) x=1.05f*maxLineWidth-maxLineWidth;
                else x=(imgWidth-maxLineWidth)/2f;
                break;
            default:
                x = (imgWidth - maxLineWidth) / 2f;
                x -= paddingLeft;
                break;
        }
        x+=paddingLeft;
        return x;
    }

    /**
     * Creates a new paint and an empty canvas; the canvas gets its bitmap only in render.
     */
    private void initPaint()
    {
        paint=new Paint();
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(bold);
        paint.setColor(textColor);
        // Style 3 sets FILL and the stroke shape only when strokeEnabled; other codes keep the
        // paint's default style.
        switch (textStyle)
        {
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                break;
            case 1:
                paint.setStyle(Paint.Style.FILL);
                break;
            case 3:
                if(strokeEnabled) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                }
                break;
        }
        // Set for any style when stroke is enabled, because render draws a STROKE pass for each
        // word with this paint.
        if(strokeEnabled) {
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        if(shadowEnabled)
            paint.setShadowLayer(shadowRadius,shadowDx,shadowDy,shadowColor);

        canvas=new Canvas();
    }

    public Bitmap render(ArrayList<TextLine> lines, String titleText, boolean debugMode)
    {
        // Returns null before any drawing when there are no lines.
        if(lines == null || lines.size() < 1)
            return null;

        Paint debugPaint = null;

        if(debugMode) {
            debugPaint = new Paint();
            debugPaint.setAntiAlias(true);
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setColor(Color.RED);
        }

        int i, imageWidth, imageHeight;
        float lineWidth, y;
        float lineOffset = 0;

        String txtLine;
        String spaces = "";

        // Builds a run of spaceCount spaces; a count of 0 or less leaves it empty.
        for (i = 0; i < spaceCount; ++i)
            spaces = spaces+" ";

        ArrayList<TextLine> measuredLines = new ArrayList<>();
        maxLineWidth = 0;
        // Works on trimmed copies, so the input lines stay as they are and any width they already
        // hold is ignored.
        for(i=0;i<lines.size();++i) {
            txtLine = lines.get(i).getText();
            if(txtLine==null) txtLine = "";
            txtLine=txtLine.trim();

            lineWidth = measureLineWidth(txtLine, spaces);
            measuredLines.add(new TextLine(txtLine, lineWidth,lines.get(i).getAlign()));

            // maxLineWidth is reset before this loop, so each render call takes the widest line
            // of its own lines.
            maxLineWidth=Math.max(lineWidth, maxLineWidth);
        }

        int lineCount = measuredLines.size();
        // Taken before the footer changes the paint, so it uses the configured text size.
        float lineHeight=getLineHeight();

        StaticLayout staticLayout = null;

        int titleTextHeight = 0;
        if(titleEnabled) {
            // Copies the main paint, so the title text keeps its typeface, shadow and bold
            // settings.
            TextPaint txtPaint = new TextPaint(paint);
            txtPaint.setTextSize(titleTextSize);
            txtPaint.setColor(titleColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // titleText is used without a null check once the title is enabled. The width is one
                // pixel less than maxLineWidth, which must stay above 1 or the layout width is not
                // positive.
                staticLayout = StaticLayout.Builder.obtain(titleText, 0, titleText.length(), txtPaint, (int) (maxLineWidth - 1f))
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0.0f, 1.0f).setIncludePad(false).build();
            } else {
                //noinspection deprecation
                staticLayout = new StaticLayout(titleText, txtPaint, (int) (maxLineWidth - 1f), Layout.Alignment.ALIGN_CENTER, 1f, 0.0f, false);
            }
            // The title block is scaled like the poem lines, plus a third of a line as a gap before
            // the first verse.
            titleTextHeight = (int) ((int) Math.ceil(staticLayout.getHeight() * lineSpacingScale) + lineHeight / 3f);
        }

        // Height is the padding, plus the title block, plus one row per line, or half as many in mode 4 where pairs
        // share a row, plus lineExtra for every two lines.
        int textHeight =(int) (paddingTop +              //Top padding
                            titleTextHeight+           //Title area
                            (int)((columnType==4) ?
                                Math.ceil((lineCount/2f)*lineHeight*lineSpacingScale) :
                                Math.ceil(lineCount*lineHeight*lineSpacingScale))
                                +
                                (lineCount/2f)*lineExtra)
                         +paddingBottom;        //Bottom padding

        // With no title, four lines in mode 1, lineHeight 50, scale 1.2, extra 10 and paddings of
        // 20, the text height is 20 + 240 + 20 + 20 = 300; in mode 4 the rows take 120, giving
        // 180.
        imageWidth = computeImageWidth();
        int footerGap = 20;
        // The footer band is a tenth of the image width, for example 48 px for 480, and it and the
        // 20 px gap are added below the text height.
        float footerHeight = (float)imageWidth/10;
        imageHeight = (int) (textHeight + (footerHeight + footerGap));

        Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // The shared canvas now draws into the new bitmap, which is first filled with the
        // background colour.
        canvas.setBitmap(result);
        canvas.drawColor(backgroundColor);

        if(debugMode) {
            // Draws red lines along each padding edge that is greater than zero.
            canvas.save();
            if (paddingTop > 0)
                canvas.drawLine(0, paddingTop, imageWidth, paddingTop, debugPaint);
            if(paddingLeft>0)
                canvas.drawLine(paddingLeft,0,paddingLeft,imageHeight,debugPaint);
            if(paddingBottom>0)
                canvas.drawLine(0,imageHeight-paddingBottom,imageWidth,imageHeight-paddingBottom,debugPaint);
            if(paddingRight>0)
                canvas.drawLine(imageWidth-paddingRight,0,imageWidth-paddingRight,imageHeight,debugPaint);

            canvas.restore();
        }

        if(titleEnabled && staticLayout!=null) {
            canvas.save();
            // The title layout starts where a centred line of maxLineWidth would start, just below
            // paddingTop.
            canvas.translate((imageWidth-maxLineWidth) / 2f, paddingTop);
            staticLayout.draw(canvas);
            canvas.restore();

            if(debugMode) {
                canvas.save();
                RectF r = new RectF((imageWidth - maxLineWidth) / 2, paddingTop, (imageWidth - maxLineWidth) / 2 + maxLineWidth, paddingTop + staticLayout.getHeight());
                canvas.drawRect(r, debugPaint);
                canvas.restore();
            }
        }
        Paint linePaint = null;
        if(verseLineEnabled) {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(verseLineColor);
            linePaint.setStrokeWidth(verseLineWidth);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        // The first baseline sits the glyph height of the raw first line below the title block, so
        // that line's glyphs start at about the top of the text area.
        y = paddingTop + titleTextHeight + measureTextHeight(lines.get(0).getText());
        float wordX;
        int wordIndex;

        for(i=0;i<lineCount;++i)
        {
            TextLine line = measuredLines.get(i);
            int alignOffset = line.getAlign();
            txtLine=line.getText();

            wordX = computeLineX(alignOffset,imageWidth);

            if(debugMode) {
                canvas.save();
                canvas.drawLine(wordX, y, wordX + maxLineWidth,y+2, debugPaint);
                canvas.restore();
            }
            String[] words=txtLine.split(" ");

            float wordDistance = (maxLineWidth - line.getWidth()) / (words.length - 1);
            // Words are placed from last to first while x grows to the right, so the string's
            // first word ends up rightmost, a right-to-left order.
            for (wordIndex = words.length - 1; wordIndex >= 0; wordIndex--) {
                // The stroke pass draws first and the fill covers it; style and colour are reset
                // for every word because both passes share the paint.
                if(strokeEnabled) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    canvas.drawText(words[wordIndex].trim(), wordX, y, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                canvas.drawText(words[wordIndex].trim(), wordX, y, paint);
                wordX += paint.measureText(words[wordIndex].trim())+wordDistance;
                // Also adds the width of the spaces string, which measureLineWidth counted after
                // each word.
                wordX += spaces.isEmpty() ? 0 : paint.measureText(spaces);
            }

            lineOffset = computeLineOffset(alignOffset,lineHeight);
            float lineY = y + lineOffset;

            // Rules follow only align 0 lines, and none is drawn for the last two lines. With
            // lineHeight 50, scale 1.2, extra 10 and rule width 2, outside mode 4 a line at y 100
            // moves to 160 and its rule is at 160 + 30 + 2 = 192. In mode 4 the offset is 0, so
            // the rule lands at 100 + 2 + 33 = 135.
            if(verseLineEnabled && linePaint!=null && alignOffset==0) {
                if (i < (lineCount - 2)) {
                    float ruleBaseY = (lineY - y) / 2 + lineY + verseLineWidth;
                    float pairShift = (columnType == 4) ? (lineSpacingScale * lineHeight + lineExtra) / 2 - verseLineWidth : 0;
                    float ruleY = ruleBaseY+pairShift;
                    // Rules span the centred maxLineWidth band, whatever column the line is in.
                    float x = (imageWidth - maxLineWidth)/2;
                    canvas.drawLine(x, ruleY, x+maxLineWidth, ruleY, linePaint);
                }
            }
            y=lineY;
        }

        // The icon is decoded from resources on every render.
        Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon);

        // Footer text is filled, underlined, drawn at 70 percent of the verse size, partly
        // transparent and in the default typeface, with a grey shadow scaled to the footer.
        paint.setStyle(Paint.Style.FILL);
        paint.setUnderlineText(true);
        paint.setTextSize(textSize * 0.7f);
        paint.setShadowLayer(footerHeight/5, 5, 5, ColorUtils.setAlphaComponent(Color.DKGRAY,100));
        paint.setAlpha(200);
        paint.setTypeface(Typeface.DEFAULT);
        // The text starts one gap to the right of the icon square, and its baseline sits
        // footerHeight/5 above the footer's lower edge.
        float footerTextX = paddingLeft+footerHeight+footerGap;
        float footerTextBottom = imageHeight-paddingBottom-footerGap*0.5f;
        canvas.drawText(context.getString(R.string.short_url),footerTextX,footerTextBottom-footerHeight/5,paint);
        Rect src = new Rect(0,0,appIcon.getWidth(),appIcon.getHeight());
        // The icon square is footerHeight on each side, inset by half a gap from the left padding
        // and from the bottom padding.
        RectF dst = new RectF(paddingLeft+footerGap*0.5f,imageHeight-paddingBottom-footerHeight-footerGap*0.5f,paddingLeft+footerHeight+footerGap*0.5f,imageHeight-paddingBottom-footerGap*0.5f);
        paint.setAlpha(250);
        canvas.drawBitmap(appIcon, src, dst, paint);

        if(debugMode) {
            canvas.save();
            canvas.drawRect(paddingLeft+footerHeight+footerGap,imageHeight-paddingBottom-footerGap*0.5f-footerHeight/5,paddingLeft+footerHeight+footerGap+paint.measureText(context.getString(R.string.short_url)),imageHeight-paddingBottom-footerGap*0.5f-footerHeight/5,debugPaint);
            canvas.drawRect(dst,debugPaint);
            canvas.restore();
        }
        // Drawn last, so the border lies over the text and the footer.
        if(borderEnabled)
        {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setStrokeJoin(Paint.Join.BEVEL);
            borderPaint.setStrokeCap(Paint.Cap.SQUARE);
            RectF r;
            // Strokes are centred on their path, so the half-width inset keeps the whole border
            // inside the bitmap when borderPadding is 0.
            r = new RectF(borderWidth/2+borderPadding, borderWidth/2+borderPadding,
                    canvas.getWidth()-borderWidth/2-borderPadding, canvas.getHeight()-borderWidth/2-borderPadding);

            canvas.drawRoundRect(r,borderRadius,borderRadius,borderPaint);
        }
        return result;
    }

    /**
     * Stores every setting, then rebuilds the paint and canvas. Returns "SET_PROP_OK" on success
     * or the exception's message if any step throws; in that case, fields assigned before the
     * failure keep their new values.
     */
    public String configure(
            String fontName, float textSize, boolean bold, int textColor, int bkColor,
            int paddingTop, int paddingLeft, int paddingBottom, int paddingRight,
            int columnType, int textStyle, int spaceCount,
            float lineSpacingScale, float lineExtra,
            boolean strokeEnabled, int strokeColor, float strokeWidth,
            boolean shadowEnabled, int shadowColor, float shadowRadius, float shadowDx, float shadowDy,
            boolean titleEnabled, int titleColor, float titleTextSize,
            boolean borderEnabled, int borderColor, float borderWidth, float borderPadding, float borderRadius,
            boolean verseLineEnabled,int verseLineColor, float verseLineWidth)
    {
        try {
            // "vazir" and "DEFAULT" match in any case, and any other name goes to getFontByName. A
            // failed load there leaves typeface null, which the paint treats as the default
            // typeface.
            if(fontName.equalsIgnoreCase("vazir"))
                typeface=FontCache.getFontById(context, R.font.vazir);
            else if(fontName.equalsIgnoreCase("DEFAULT"))
                typeface=Typeface.DEFAULT;
            else
                typeface=FontCache.getFontByName(context,fontName);

            this.textSize = textSize;
            this.bold = bold;
            this.textColor = textColor;
            this.backgroundColor=bkColor;
            this.paddingTop = paddingTop;
            this.paddingLeft = paddingLeft;
            this.paddingBottom = paddingBottom;
            this.paddingRight = paddingRight;
            this.columnType = columnType;
            this.textStyle = textStyle;
            this.spaceCount = spaceCount;
            this.lineSpacingScale = lineSpacingScale;
            this.lineExtra = lineExtra;
            this.strokeEnabled = strokeEnabled;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.shadowEnabled = shadowEnabled;
            this.shadowColor = shadowColor;
            this.shadowRadius = shadowRadius;
            this.shadowDx = shadowDx;
            this.shadowDy = shadowDy;
            this.titleEnabled = titleEnabled;
            this.titleColor = titleColor;
            this.titleTextSize = titleTextSize;

            this.borderEnabled = borderEnabled;
            this.borderColor = borderColor;
            this.borderWidth = borderWidth;
            this.borderPadding = borderPadding;
            this.borderRadius = borderRadius;

            this.verseLineEnabled = verseLineEnabled;
            this.verseLineColor = verseLineColor;
            this.verseLineWidth = verseLineWidth;

            initPaint();
        } catch (Exception e) {
                return e.getMessage();
        }
        return "SET_PROP_OK";
    }

    /**
     * Holds one line's text, its measured width and its align value; render builds its own copies
     * with trimmed text and fresh widths.
     */
    public static class TextLine {
        private String text;
        private float width;
        private int align;

        public TextLine(String text, float width,int align)
        {
            this.text = text;
            this.width = width;
            this.align=align;
        }

        public int getAlign()
        {
            return align;
        }
        public String getText()
        {
            return text;
        }
        public float getWidth()
        {
            return width;
        }
    }
}
