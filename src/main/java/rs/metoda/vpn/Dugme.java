/*
 * Draws a circular connect button entirely in onDraw, with its state pushed in through postavi.
 * The povezano flag chooses the fill (gradient with a halo, or a faint translucent fill), the icon
 * (padlock or power symbol) and the label, while radi adds a spinning arc and a waiting label. A
 * ValueAnimator exists only while radi is true; it feeds the arc angle and is cancelled when the
 * flag clears or the view detaches. Every size is in dp multiplied by display density.
 */
package rs.metoda.vpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Crtano glavno dugme za povezivanje. */
final class Dugme extends View {

    /** Boje gradijenta povezanog stanja. */
    static final int PLAVA = 0xFF1A73E8;
    static final int PLAVA2 = 0xFF29A3EC;

    private final Paint ispuna = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sjaj = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ivica = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint luk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint puno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tekst = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pravougaonik = new RectF();
    private final Path put = new Path();

    /**
     * Null whenever no spin is running; postavi and onDetachedFromWindow keep it that way.
     */
    private ValueAnimator okret;

    private boolean povezano, radi;
    /**
     * Latest animated angle, 0 to 360, read by onDraw to place the arc.
     */
    private float ugao;
    private final float density;

    Dugme(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        ivica.setStyle(Paint.Style.STROKE);
        ivica.setStrokeWidth(3f * density);
        luk.setStyle(Paint.Style.STROKE);
        luk.setStrokeWidth(5f * density);
        luk.setStrokeCap(Paint.Cap.ROUND);
        luk.setColor(PLAVA2);
        crta.setStyle(Paint.Style.STROKE);
        crta.setStrokeWidth(5.5f * density);
        crta.setStrokeCap(Paint.Cap.ROUND);
        crta.setColor(0xFFFFFFFF);
        puno.setColor(0xFFFFFFFF);
        tekst.setColor(0xFFFFFFFF);
        tekst.setTextAlign(Paint.Align.CENTER);
        tekst.setTextSize(21f * c.getResources().getDisplayMetrics().scaledDensity);
        tekst.setTypeface(Typeface.DEFAULT_BOLD);
        setClickable(true);
        setFocusable(true);
    }

    void postavi(boolean povezano, boolean radi) {
        this.povezano = povezano;
        this.radi = radi;
        setContentDescription(povezano ? "Prekini vezu" : "Poveži");
        // Creates the animator only when none exists, so repeated calls with radi true do not
        // restart the spin.
        if (radi && okret == null) {
            okret = ValueAnimator.ofFloat(0f, 360f);
            okret.setDuration(1000);
            okret.setRepeatCount(ValueAnimator.INFINITE);
            okret.setInterpolator(new LinearInterpolator());
            // Each frame stores the angle and invalidates, which makes onDraw redraw the arc at
            // its new position.
            okret.addUpdateListener(a -> {
                ugao = (float) a.getAnimatedValue();
                invalidate();
            });
            okret.start();
        } else if (!radi && okret != null) {
            okret.cancel();
            okret = null;
        }
        // Redraws even when only povezano changed.
        invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Asks for 300 dp; resolveSize respects the parent, so at density 2 it wants 600 px but an
        // AT_MOST spec of 500 gives 500.
        int size = Math.round(300f * density);
        setMeasuredDimension(resolveSize(size, widthSpec),
                resolveSize(size, heightSpec));
    }
    @Override public void setPressed(boolean p) {
        super.setPressed(p);
        animate().scaleX(p ? .97f : 1f).scaleY(p ? .97f : 1f)
                .setDuration(90).start();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Zaustavlja beskonačnu animaciju kad se dugme ukloni.
        if (okret != null) {
            okret.cancel();
            okret = null;
        }
    }

    @Override protected void onDraw(Canvas c) {
        // The circle has a fixed 110 dp radius around the view centre, whatever size was measured.
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = 110f * density;

        if (povezano) {
            // The halo reaches 40 dp past the circle; the middle stop at r / haloRadius (110 / 150
            // ≈ 0.73) keeps it solid to the button edge, then fades.
            float haloRadius = r + 40f * density;
            sjaj.setShader(new RadialGradient(cx, cy, haloRadius, new int[] {
                    0xA629A3EC, 0xA629A3EC, 0x0029A3EC
            }, new float[] { 0f, r / haloRadius, 1f }, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, haloRadius, sjaj);
            // dijagonala iz gornjeg levog ugla ka donjem desnom
            ispuna.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                    PLAVA, PLAVA2, Shader.TileMode.CLAMP));
        } else {
            // The shader must be cleared because the same Paint is reused; a leftover gradient
            // would override the plain color.
            ispuna.setShader(null);
            ispuna.setColor(0x14FFFFFF);
        }
        c.drawCircle(cx, cy, r, ispuna);

        ivica.setColor(povezano ? 0xE6FFFFFF : 0x59FFFFFF);
        // Inset by half the 3 dp stroke so the ring lies just inside the filled circle.
        c.drawCircle(cx, cy, r - 1.5f * density, ivica);

        if (radi) { // luk koji se okreće oko dugmeta
            float or = r + 6f * density;
            pravougaonik.set(cx - or, cy - or, cx + or, cy + or);
            // Subtracting 90 makes angle 0 start at the top, since Canvas angles start at three
            // o'clock.
            c.drawArc(pravougaonik, ugao - 90f, 79.2f, false, luk);
        }

        // Icons sit 18 dp above the centre and the label 44 dp below it.
        float y = cy - 18f * density;
        if (povezano) {
            // katanac: telo i luk
            float okvirY = y - 2f * density;
            pravougaonik.set(cx - 19f * density, okvirY,
                    cx + 19f * density, okvirY + 24f * density);
            c.drawRoundRect(pravougaonik, 6f * density, 6f * density, puno);
            put.reset();
            // The shackle runs up the left side to the arc's centre height, over a half circle,
            // then down the right side into the body.
            put.moveTo(cx - 10f * density, okvirY + 1f * density);
            put.lineTo(cx - 10f * density, y - 12f * density);
            pravougaonik.set(cx - 10f * density, y - 22f * density,
                    cx + 10f * density, y - 2f * density);
            put.arcTo(pravougaonik, 180f, 180f, false);
            put.lineTo(cx + 10f * density, okvirY + 1f * density);
            // Stroke width is set on each draw because crta is shared with the 5.5 dp power
            // symbol.
            crta.setStrokeWidth(5f * density);
            c.drawPath(put, crta);
        } else {
            // simbol uključivanja: luk od 300° i uspravna crta
            pravougaonik.set(cx - 20f * density, y - 20f * density,
                    cx + 20f * density, y + 20f * density);
            crta.setStrokeWidth(5.5f * density);
            // Starting at -60 and sweeping 300 leaves a 60° gap centred on the top, where the
            // vertical line is drawn.
            c.drawArc(pravougaonik, -60f, 300f, false, crta);
            c.drawLine(cx, y - 25f * density, cx, y - 2f * density, crta);
        }

        c.drawText(povezano ? "Povezano" : (radi ? "Sačekajte" : "Poveži"),
                cx, cy + 44f * density, tekst);
    }
}
