/*
 * Holds a fixed, ordered table of 42 camera filter descriptions and hands out UPFilter objects
 * built from them, while tracking a cursor into that table. createFilters runs once from the
 * constructor and fills the filters array with maps keyed by name, lookup, toneCurve and blend.
 * Every getter then goes through getFilterWithIndex, which reads one map and constructs a new
 * UPFilter with the stored Context. Next, previous and random selection move currentIndex,
 * wrapping at both ends, so a later getCurrentFilter rebuilds whichever entry the last move chose.
 */
package com.obvizo.upshow.Camera;

import android.content.Context;

import com.obvizo.upshow.R;

import java.util.HashMap;
import java.util.Random;

public class UPFilterManager {

    /**
     * Cursor into filters shared by all navigation methods; it starts at 0, so the first current
     * filter is Amsterdam, and the moves in this class keep it between 0 and filters.length - 1.
     */
    private int currentIndex = 0;
    /**
     * Written only by getCurrentFilter and holds the last instance it built, not the objects
     * returned by next, previous or random.
     */
    private UPFilter currentFilter;
    /**
     * Each map has a String under name and Integer values under lookup, toneCurve and blend; the
     * array order is the sequence next and previous step through.
     */
    private HashMap<String, Object>[] filters;
    /**
     * Shared instance, created on demand by getInstance.
     */
    private static UPFilterManager mInstance = null;

    /**
     * Passed into every UPFilter built here.
     */
    private Context mContext = null;

    /**
     * The table is filled before any getter can run, so filters is non-null for every constructed
     * manager.
     */
    public UPFilterManager(Context pContext){
        mContext = pContext;
        createFilters();
    }

    /**
     * Once an instance exists the argument is ignored, so the shared manager keeps the Context
     * from the first call.
     */
    public static UPFilterManager getInstance(Context pContext){
        if(mInstance == null)
            mInstance = new UPFilterManager(pContext);

        return mInstance;
    }

    /**
     * 42 with the table built in createFilters.
     */
    public int getNumberOfFilters(){
        return filters.length;
    }

    /**
     * Builds a fresh UPFilter for currentIndex on every call rather than reusing currentFilter, so
     * two calls return distinct objects with the same settings.
     */
    public UPFilter getCurrentFilter(){
        currentFilter = getFilterWithIndex(currentIndex);
        return this.currentFilter;
    }

    public UPFilter getRandomFilter(){
        // nextInt(42) yields 0 to 41, and the pick is stored so getCurrentFilter, next and
        // previous continue from it; the same index as before can be drawn again.
        currentIndex = new Random().nextInt(filters.length);
        return getFilterWithIndex(currentIndex);
    }

    /**
     * Reads one table entry and constructs a new UPFilter from it without touching currentIndex.
     * An index outside 0 to length - 1 throws ArrayIndexOutOfBoundsException, and a missing
     * lookup, toneCurve or blend key would make the Integer unboxing throw NullPointerException.
     */
    public UPFilter getFilterWithIndex(int pIndex){

        HashMap<String, Object> filter = filters[pIndex];

        String name = (String)filter.get("name");
        int imageId = (Integer)filter.get("lookup");
        int curveId = (Integer)filter.get("toneCurve");
        // A 0 stored in toneCurve or blend is passed to the UPFilter constructor unchanged; only a
        // few entries carry a blend drawable.
        int blendId = (Integer)filter.get("blend");


        return new UPFilter(mContext, name, imageId, curveId, blendId);

    }

    public UPFilter getNextFilter(){
        // Wraps past the last entry: from index 41 the increment gives 42, which is >= 42, so the
        // cursor returns to 0.
        currentIndex ++;
        if(currentIndex >= this.filters.length)
            currentIndex = 0;

        return getFilterWithIndex(currentIndex);

    }

    public UPFilter getPreviousFilter(){
        // Wraps below the first entry: from index 0 the decrement gives -1, so the cursor jumps to
        // 41.
        currentIndex --;
        if(currentIndex < 0)
            currentIndex = filters.length-1;

        return getFilterWithIndex(currentIndex);


    }

    /**
     * Each entry pairs a display name with a lookup drawable, a raw tone-curve resource and a
     * blend drawable or 0. Several entries share a lookup or curve resource; Barcelona and Beunos
     * Aires, for example, share ho_chi_minh and curve25 and differ only in Barcelona's blend06.
     */
    private void createFilters(){

        HashMap<String, Object> amsterdam = new HashMap<>();
        amsterdam.put("name","Amsterdam");
        amsterdam.put("lookup",R.drawable.amsterdam);
        amsterdam.put("toneCurve",R.raw.curve03);
        amsterdam.put("blend", 0);

        HashMap<String, Object> anchorage = new HashMap<>();
        anchorage.put("name","Anchorage");
        anchorage.put("lookup",R.drawable.anchorage);
        anchorage.put("toneCurve",R.raw.curve29);
        anchorage.put("blend", 0);

        HashMap<String, Object> athens = new HashMap<>();
        athens.put("name","Athens");
        athens.put("lookup",R.drawable.athens);
        athens.put("toneCurve",R.raw.curve09);
        athens.put("blend", 0);

        HashMap<String, Object> bali = new HashMap<>();
        bali.put("name","Bali");
        bali.put("lookup",R.drawable.bali);
        bali.put("toneCurve",R.raw.curve15);
        bali.put("blend", 0);

        HashMap<String, Object> bangkok = new HashMap<>();
        bangkok.put("name","Bangkok");
        bangkok.put("lookup",R.drawable.bangkok);
        bangkok.put("toneCurve",R.raw.curve01);
        bangkok.put("blend", 0);

        HashMap<String, Object> barcelona = new HashMap<>();
        barcelona.put("name","Barcelona");
        barcelona.put("lookup",R.drawable.ho_chi_minh);
        barcelona.put("toneCurve",R.raw.curve25);
        barcelona.put("blend", R.drawable.blend06);

        HashMap<String, Object> beijing = new HashMap<>();
        beijing.put("name","Beijing");
        beijing.put("lookup",R.drawable.dubai);
        beijing.put("toneCurve",R.raw.curve09);
        beijing.put("blend", 0);

        HashMap<String, Object> beunosAires = new HashMap<>();
        beunosAires.put("name","Beunos Aires");
        beunosAires.put("lookup",R.drawable.ho_chi_minh);
        beunosAires.put("toneCurve",R.raw.curve25);
        beunosAires.put("blend", 0);

        HashMap<String, Object> cairo = new HashMap<>();
        cairo.put("name","Cairo");
        cairo.put("lookup",R.drawable.cairo);
        cairo.put("toneCurve",R.raw.curve29);
        cairo.put("blend", 0);

        HashMap<String, Object> chicago = new HashMap<>();
        chicago.put("name","Chicago");
        chicago.put("lookup",R.drawable.chicago);
        chicago.put("toneCurve",R.raw.curve10);
        chicago.put("blend", 0);

        HashMap<String, Object> copenhagen = new HashMap<>();
        copenhagen.put("name","Copenhagen");
        copenhagen.put("lookup",R.drawable.copenhagen);
        copenhagen.put("toneCurve",R.raw.curve03);
        copenhagen.put("blend", 0);

        HashMap<String, Object> delhi = new HashMap<>();
        delhi.put("name","Delhi");
        delhi.put("lookup",R.drawable.delhi);
        delhi.put("toneCurve",R.raw.curve11);
        delhi.put("blend", 0);

        HashMap<String, Object> dubai = new HashMap<>();
        dubai.put("name","Dubai");
        dubai.put("lookup",R.drawable.dubai);
        dubai.put("toneCurve",R.raw.curve03);
        dubai.put("blend", 0);

        HashMap<String, Object> dublin = new HashMap<>();
        dublin.put("name","Dublin");
        dublin.put("lookup",R.drawable.dublin);
        dublin.put("toneCurve",R.raw.curve02);
        dublin.put("blend", 0);

        HashMap<String, Object> florence = new HashMap<>();
        florence.put("name","Florence");
        florence.put("lookup",R.drawable.florence);
        florence.put("toneCurve",R.raw.curve09);
        florence.put("blend", 0);

        HashMap<String, Object> hoChiMinh = new HashMap<>();
        hoChiMinh.put("name","Ho Chi Minh");
        hoChiMinh.put("lookup",R.drawable.ho_chi_minh);
        // Ho Chi Minh, Johannesburg, Lima, New York and Stockholm store 0 as toneCurve instead of
        // a raw resource id.
        hoChiMinh.put("toneCurve",0);
        hoChiMinh.put("blend", 0);

        HashMap<String, Object> hongKong = new HashMap<>();
        hongKong.put("name","Hong Kong");
        hongKong.put("lookup",R.drawable.hong_kong);
        hongKong.put("toneCurve",R.raw.curve29);
        hongKong.put("blend", 0);

        HashMap<String, Object> jerusalem = new HashMap<>();
        jerusalem.put("name","Jerusalem");
        jerusalem.put("lookup",R.drawable.jerusalem);
        jerusalem.put("toneCurve",R.raw.curve11);
        jerusalem.put("blend", 0);

        HashMap<String, Object> johannesburg = new HashMap<>();
        johannesburg.put("name","Johannesburg");
        johannesburg.put("lookup", R.drawable.johannesburg);
        johannesburg.put("toneCurve", 0);
        johannesburg.put("blend", 0);

        HashMap<String, Object> kiev = new HashMap<>();
        kiev.put("name","Kiev");
        kiev.put("lookup",R.drawable.chicago);
        kiev.put("toneCurve",R.raw.curve10);
        // Kiev reuses Chicago's lookup and curve and adds blend11 on top.
        kiev.put("blend", R.drawable.blend11);

        HashMap<String, Object> kualaLumpur = new HashMap<>();
        kualaLumpur.put("name","Kuala Lumpur");
        kualaLumpur.put("lookup",R.drawable.mecca);
        kualaLumpur.put("toneCurve",R.raw.curve03);
        kualaLumpur.put("blend", 0);

        HashMap<String, Object> lasVegas = new HashMap<>();
        lasVegas.put("name","Las Vegas");
        lasVegas.put("lookup",R.drawable.dubai);
        lasVegas.put("toneCurve",R.raw.curve11);
        lasVegas.put("blend", 0);

        HashMap<String, Object> lima = new HashMap<>();
        lima.put("name","Lima");
        lima.put("lookup",R.drawable.lima);
        lima.put("toneCurve",0);
        lima.put("blend", 0);

        HashMap<String, Object> london = new HashMap<>();
        london.put("name","London");
        london.put("lookup",R.drawable.munich);
        london.put("toneCurve",R.raw.curve25);
        london.put("blend", 0);

        HashMap<String, Object> losAngeles = new HashMap<>();
        losAngeles.put("name","Los Angeles");
        losAngeles.put("lookup",R.drawable.montreal);
        losAngeles.put("toneCurve",R.raw.curve03);
        losAngeles.put("blend", 0);

        HashMap<String, Object> madrid = new HashMap<>();
        madrid.put("name","Madrid");
        madrid.put("lookup",R.drawable.macau);
        madrid.put("toneCurve",R.raw.curve11);
        madrid.put("blend", 0);

        HashMap<String, Object> mecca = new HashMap<>();
        mecca.put("name","Mecca");
        mecca.put("lookup",R.drawable.kuala_lumpur);
        mecca.put("toneCurve",R.raw.curve29);
        mecca.put("blend", 0);

        HashMap<String, Object> melbourne = new HashMap<>();
        melbourne.put("name","Melbourne");
        melbourne.put("lookup",R.drawable.melbourne);
        melbourne.put("toneCurve",R.raw.curve13);
        melbourne.put("blend", 0);

        HashMap<String, Object> miami = new HashMap<>();
        miami.put("name","Miami");
        miami.put("lookup",R.drawable.miami);
        miami.put("toneCurve",R.raw.curve27);
        miami.put("blend", 0);

        HashMap<String, Object> moscow = new HashMap<>();
        moscow.put("name","Moscow");
        moscow.put("lookup",R.drawable.moscow);
        moscow.put("toneCurve",R.raw.curve20);
        moscow.put("blend", 0);

        HashMap<String, Object> munich = new HashMap<>();
        munich.put("name","Munich");
        munich.put("lookup",R.drawable.munich);
        munich.put("toneCurve",R.raw.curve11);
        munich.put("blend", 0);

        HashMap<String, Object> newYork = new HashMap<>();
        newYork.put("name","New York");
        newYork.put("lookup",R.drawable.new_york);
        newYork.put("toneCurve",0);
        newYork.put("blend", 0);

        HashMap<String, Object> oslo = new HashMap<>();
        oslo.put("name","Oslo");
        oslo.put("lookup",R.drawable.oslo);
        oslo.put("toneCurve",R.raw.curve09);
        oslo.put("blend", 0);

        HashMap<String, Object> paris = new HashMap<>();
        paris.put("name","Paris");
        paris.put("lookup",R.drawable.paris);
        paris.put("toneCurve",R.raw.curve02);
        paris.put("blend", 0);

        HashMap<String, Object> prague = new HashMap<>();
        prague.put("name","Prague");
        prague.put("lookup",R.drawable.prague);
        prague.put("toneCurve",R.raw.curve01);
        prague.put("blend", 0);

        HashMap<String, Object> rome = new HashMap<>();
        rome.put("name","Rome");
        rome.put("lookup",R.drawable.rome);
        rome.put("toneCurve",R.raw.curve05);
        rome.put("blend", 0);

        HashMap<String, Object> sanFrancisco = new HashMap<>();
        sanFrancisco.put("name","San Francisco");
        sanFrancisco.put("lookup",R.drawable.san_francisco);
        sanFrancisco.put("toneCurve",R.raw.curve12);
        sanFrancisco.put("blend", 0);

        HashMap<String, Object> saoPaulo = new HashMap<>();
        saoPaulo.put("name","Sao Paulo");
        saoPaulo.put("lookup",R.drawable.seattle);
        saoPaulo.put("toneCurve",R.raw.curve15);
        saoPaulo.put("blend", 0);

        HashMap<String, Object> shanghai = new HashMap<>();
        shanghai.put("name","Shanghai");
        shanghai.put("lookup",R.drawable.seattle);
        shanghai.put("toneCurve",R.raw.curve15);
        // Shanghai matches Sao Paulo's lookup and curve and differs only by blend05.
        shanghai.put("blend", R.drawable.blend05);

        HashMap<String, Object> stockholm = new HashMap<>();
        stockholm.put("name","Stockholm");
        stockholm.put("lookup",R.drawable.stockholm);
        stockholm.put("toneCurve",0);
        stockholm.put("blend", 0);

        HashMap<String, Object> vancouver = new HashMap<>();
        vancouver.put("name","Vancouver");
        vancouver.put("lookup",R.drawable.vienna);
        vancouver.put("toneCurve",R.raw.curve10);
        // Vancouver shares Vienna's lookup and curve, adding blend01.
        vancouver.put("blend", R.drawable.blend01);

        HashMap<String, Object> vienna = new HashMap<>();
        vienna.put("name","Vienna");
        vienna.put("lookup",R.drawable.vienna);
        vienna.put("toneCurve",R.raw.curve10);
        vienna.put("blend", 0);

        // Array position is the index every getter uses, so reordering or inserting entries here
        // changes what next, previous and a stored currentIndex select. Creating a raw HashMap
        // array and assigning it to HashMap<String, Object>[] is an unchecked conversion.
        filters = new HashMap[]{amsterdam, anchorage, athens, bali, bangkok, barcelona, beijing, beunosAires, cairo, chicago, copenhagen, delhi, dubai, dublin, florence, hoChiMinh, hongKong, jerusalem, johannesburg, kiev, kualaLumpur, lasVegas, lima, london, losAngeles, madrid, mecca, melbourne, miami, moscow, munich, newYork, oslo, paris, prague, rome, sanFrancisco, saoPaulo, shanghai, stockholm, vancouver, vienna};
    }



}
