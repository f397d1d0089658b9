/*
 * Holds a promotion's texts, price, banner, web link, linked Point and validity window as a
 * serializable record with getters and no setters. The constructor takes start and end as long
 * timestamps and converts each one to a Calendar through CalendarHelpers.fromTS, so the date
 * getters hand back Calendar objects rather than the raw numbers.
 */
package it.drabevan.android.semcalib.model.promos;

import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.semcalib.model.contents.Point;

import java.io.Serializable;
import java.util.Calendar;

public class Promotion implements Serializable {
    private static final long serialVersionUID = -1112318866848733454L;

    protected String idPromo, title, text, price;
    protected String banner, promo_web;
    /**
     * Built from the constructor's timestamps; the getters return these same Calendar instances,
     * so a caller that changes one changes this promotion too.
     */
    protected Calendar dt_start, dt_end;
    protected boolean dt_show;
    protected Point service;

    public Promotion(String idPromo, String title, String text, String price, String banner, String promo_web,
                     long dt_start_ts, long dt_end_ts, boolean dt_show,
                     Point service) {
        this.idPromo = idPromo;
        this.title = title;
        this.text = text;
        this.price = price;

        this.banner = banner;
        this.promo_web = promo_web;
        this.dt_start = CalendarHelpers.fromTS(dt_start_ts);
        this.dt_end = CalendarHelpers.fromTS(dt_end_ts);
        this.dt_show = dt_show;

        this.service = service;
    }

    public String     getId() { return this.idPromo; }
    public String     getTitle() { return this.title; }
    public String     getText() { return this.text; }
    public String     getPrice() { return this.price; }
    public Point      getService() { return this.service; }

    /**
     * getImage and getWeb expose the banner and promo_web fields under different names.
     */
    public String     getImage() { return this.banner; }
    public String     getWeb() { return this.promo_web; }
    public Calendar   getStartDate() { return this.dt_start; }
    public Calendar   getEndDate() { return this.dt_end; }
    public boolean    getShowDate() { return this.dt_show; }
}
