/*
 * Splits a container of recordings into labelled groups for a two-level list, either by the first
 * character of each title or by local calendar day. Both groupers first put the items into buckets
 * and walk the buckets in display order. While walking, they merge neighbouring small buckets
 * until adding the next one would reach ten items. They then fill the caller's group list and
 * group-to-items map from the same keys. An empty input returns false and leaves both outputs
 * untouched.
 */
package com.bravara.dvblink_android;

import android.content.Context;

import com.bravara.dvblink_common.Container;
import com.bravara.dvblink_common.RecordedTV;
import com.bravara.dvblink_common.RecordedTVContainer;
import com.bravara.dvblink_common.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class RecordedTVGrouper {

	/**
	 * Uses the device's default locale both for bucket order and for sorting titles inside each
	 * group.
	 */
	public static boolean abcGrouping(RecordedTVContainer data,List<Container> _groups,Map<String,List<RecordedTV>> _childs)
	{
		return abcGrouping(data, _groups, _childs, Locale.getDefault());
	}
	
	/**
	 * Both outputs are appended to rather than cleared, and either may be null to skip filling it.
	 */
	public static boolean abcGrouping(RecordedTVContainer data,List<Container> _groups,Map<String,List<RecordedTV>> _childs, Locale locale)
	{
		if(data.Items.size()==0)
			return false;
		
		// Every group container gets the first item's parent ID as its ObjectID.
		String parent_id = data.Items.list().get(0).ParentID;
		final Collator collator = Collator.getInstance(locale);
		
		//Groups
		TreeMap<String, List<RecordedTV>> hash = new TreeMap<String, List<RecordedTV>>(
			new Comparator<String>() {
					public int compare(String o1, String o2) {
		                // Lower-casing before collating makes "a" and "A" equal keys, so both
		                // cases share one bucket, stored under whichever case was seen first.
		                return collator.compare(o1.toLowerCase(), o2.toLowerCase());
					}
			}
		);
	
	
		for(RecordedTV item : data.Items.list()){
			// Only the first char of the title forms the bucket key.
			String key = item.VideoInfo.Title.substring(0, 1);
			
				if(hash.containsKey(key)){
					List<RecordedTV> list = hash.get(key);
					list.add(item);
				}else{
					List<RecordedTV> list = new ArrayList<RecordedTV>();
					list.add(item);
					hash.put(key, list);
				}
		}
				
		String first="", last="";
		List<RecordedTV> childs = new ArrayList<RecordedTV>(); 
		HashMap<String, List<RecordedTV>> group_childs = new HashMap<String, List<RecordedTV>>();
		
		Set<Entry<String, List<RecordedTV>>> set = hash.entrySet();
        Iterator<Entry<String, List<RecordedTV>>> it = set.iterator();
        // Example with buckets A(3), B(4), C(5), D(12): A and B build up to 7. C would make 12, so
        // "A - B" is emitted and C starts a new range. D would make 17, so "C" is emitted alone
        // and D starts a range, and the step after the loop emits "D".
        while(it.hasNext()){
        	Entry<String, List<RecordedTV>> me = it.next();
            if(childs.size() + me.getValue().size() >= 10){
            	// An empty first means nothing is pending and childs is empty, so this large
            	// bucket becomes a group on its own, under its own key.
            	if(first.isEmpty()){
            		first = me.getKey();
           			childs.addAll(me.getValue());

           			sort(childs, locale);
           			
           			group_childs.put(first, childs);
            		
            		first = last = "";
            		childs = new ArrayList<RecordedTV>();
            	}else{
            		// A range that never got a second bucket is labelled by its single key.
            		String key = (last.isEmpty())? first: first + " - " + last;
           			
           			sort(childs, locale);
           			
           			group_childs.put(key, childs);
            		
            		// The current bucket is not emitted yet; it opens the next range, which later
            		// small buckets may extend.
            		first = me.getKey();
            		last = "";
            		childs = new ArrayList<RecordedTV>();
           			childs.addAll(me.getValue());
            	}
            }else{
            	if(first.isEmpty()){
            		first = me.getKey();
            	}else{
            		// last moves to each newly merged key, so the label spans from the range's
            		// first bucket to its latest one.
            		last = me.getKey();
            	}
           		childs.addAll(me.getValue());
            }
            
        }        

    	// Emits the range still pending when the buckets run out.
    	if(!first.isEmpty()){
    		String key = (last.isEmpty())? first : first + " - " + last;

   			sort(childs, locale);
       			
   			group_childs.put(key, childs);
    	}
        
        // The groups keep the collator order of the letter buckets.
        TreeMap<String, List<RecordedTV>> treeMap = new TreeMap<String, List<RecordedTV>>(hash.comparator());
        treeMap.putAll(group_childs);
        
        List<Container> groups = new ArrayList<Container>(); 
        
        set = treeMap.entrySet();
        it = set.iterator();
        while(it.hasNext()){
        	Entry<String, List<RecordedTV>> me = it.next();
        	Container c = new Container();
        	c.Name  = me.getKey();
        	c.ObjectID = parent_id;
        	groups.add(c);
        }        

        if(_groups!=null)
        	_groups.addAll(groups);
        
        if(_childs!=null)
        	_childs.putAll(treeMap);
        
		return true;
	}

	
	/**
	 * Groups by local day, newest first, and labels each group with dates formatted by Utils for
	 * the given context.
	 */
	public static boolean dateGrouping(Context context, RecordedTVContainer data,List<Container> _groups,Map<String,List<RecordedTV>> _childs)
	{
		if(data.Items.size()==0)
			return false;
		
		// Sorts the caller's own item list in place, newest start time first.
		Collections.sort(data.Items.list(), 
			new Comparator<RecordedTV>(){
				@Override
				public int compare(RecordedTV first, RecordedTV second) {
			    	return (int) (second.VideoInfo.StartTime - first.VideoInfo.StartTime);
			    }
			}
		);

		String parent_id = data.Items.list().get(0).ParentID;
		
		//Groups
		HashMap<Long, List<RecordedTV>> hash = new HashMap<Long,List<RecordedTV>>();
		
		for(RecordedTV item : data.Items.list()){
			// Items starting on the same local calendar day share a key, which is that day's
			// midnight in seconds.
			Long key = generateKey(item.VideoInfo.StartTime);
			
			if(hash.containsKey(key)){
				List<RecordedTV> list = hash.get(key);
				list.add(item);
			}else{
				List<RecordedTV> list = new ArrayList<RecordedTV>();
				list.add(item);
				hash.put(key, list);
			}
		}
		
		// Reverse order walks the days from newest to oldest, so a range's first is its newest day
		// and its last is its oldest.
		TreeMap<Long, List<RecordedTV>> hash_sorted = new TreeMap<Long, List<RecordedTV>>(Collections.reverseOrder());  
		hash_sorted.putAll(hash);  
		
		// 0 marks an unset first or last, the role the empty string plays in abcGrouping.
		Long first=0L,last=0L;
		List<RecordedTV> childs = new ArrayList<RecordedTV>(); 
		HashMap<String, List<RecordedTV>> group_childs = new HashMap<String, List<RecordedTV>>();
		
        Iterator<Entry<Long, List<RecordedTV>>> it = hash_sorted.entrySet().iterator();
        while(it.hasNext()){
        	Entry<Long, List<RecordedTV>> me = it.next();
            // Same merge rule as abcGrouping: a pending range closes when this day's items would
            // bring it to ten or more.
            if(childs.size() + me.getValue().size() >= 10){
            	if(first==0L){
            		first = me.getKey();
           			childs.addAll(me.getValue());
           			// Each group lists its items newest first.
           			Collections.sort(childs, 
           				new Comparator<RecordedTV>(){
           					@Override
           					public int compare(RecordedTV first, RecordedTV second) {
           				    	return (int) (second.VideoInfo.StartTime - first.VideoInfo.StartTime);
           				    }
           				}
           			);
           			group_childs.put(generateDateKeyString(first), childs);
            		
            		first = last = 0L;
            		childs = new ArrayList<RecordedTV>();
            	}else{
            		// Keys are built from year_day strings, so they can be sorted as text below
            		// and turned into display labels by convertKey.
            		String key = (last==0L)? generateDateKeyString(first) : generateDateKeyString(first) + " - " + generateDateKeyString(last);
           			Collections.sort(childs, 
               			new Comparator<RecordedTV>(){
               				@Override
               				public int compare(RecordedTV first, RecordedTV second) {
               					return (int) (second.VideoInfo.StartTime - first.VideoInfo.StartTime);
               				}
               			}
           			);
           			group_childs.put(key, childs);
            		
            		first = me.getKey();
            		last = 0L;
            		childs = new ArrayList<RecordedTV>();
           			childs.addAll(me.getValue());
            	}
            }else{
            	if(first==0L){
            		first = me.getKey();
            	}else{
            		last = me.getKey();
            	}
           		childs.addAll(me.getValue());
            }
            
        }        

    	if(first!=0L){
    		String key = (last==0L)? generateDateKeyString(first) : generateDateKeyString(first) + " - " +generateDateKeyString(last);
   			Collections.sort(childs, new Comparator<RecordedTV>(){
   				@Override
   				public int compare(RecordedTV first, RecordedTV second) {
   					return (int) (second.VideoInfo.StartTime - first.VideoInfo.StartTime);
   				}
   			});
   			group_childs.put(key, childs);
    	}
        
        // Reverse text order puts the newest group first because day numbers are zero-padded to
        // three digits; for example, day 5 becomes 005 and sorts below 045, as the numbers do.
        TreeMap<String, List<RecordedTV>> treeMap = new TreeMap<String, List<RecordedTV>>(Collections.reverseOrder());  
        treeMap.putAll(group_childs);  
        
        // A LinkedHashMap keeps this chronological order once the keys are replaced by localized
        // labels, which need not sort chronologically as text.
        LinkedHashMap<String, List<RecordedTV>> hashMap = new LinkedHashMap<String, List<RecordedTV>>();
        
        Iterator<Entry<String, List<RecordedTV>>> it2 = treeMap.entrySet().iterator();
        while(it2.hasNext()){
        	Entry<String, List<RecordedTV>> me = it2.next();
        	String key = convertKey(context,me.getKey());
        	hashMap.put(key, me.getValue());
        }        

        List<Container> groups = new ArrayList<Container>();

        Set<String> keys = hashMap.keySet();
        Iterator<String> it3 = keys.iterator();
        while(it3.hasNext()){
        	Container c = new Container();
        	c.Name = it3.next();
        	c.ObjectID = parent_id;
        	groups.add(c);
        }        
        
        if(_groups!=null)
        	_groups.addAll(groups);
        
        if(_childs!=null)
        	_childs.putAll(hashMap);
        
		return true;
	}

	//{year, day}
	private static String generateDateKeyString(Long time_sec){
		// Year and day of year come from the default time zone and are padded as %4d_%03d; for
		// example, day 7 becomes 007.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time_sec*1000);
		return String.format("%4d_%03d", cal.get(Calendar.YEAR),cal.get(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * Truncates a start time in seconds to the local midnight of its day, and returns that
	 * midnight in seconds.
	 */
	private static Long generateKey(Long time_sec){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time_sec*1000);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Double d = (double)cal.getTimeInMillis()/1000;
		return (long) d.doubleValue();
	}
	
	/**
	 * Turns a "year_day" or "year_day - year_day" key into a short date or date-range label; any
	 * other shape is returned unchanged.
	 */
	private static String convertKey(Context context,String key){

		String ret = key;
		// Splitting on spaces gives one part for a single day, and three for a range, with the
		// dash in the middle.
		String[] days = key.split(" ");
		
		if(days.length==1){
			String[] list = days[0].split("_");
			// The calendar starts at the current moment, so only the year and day change and the
			// time of day stays the current one.
			Calendar cal = Calendar.getInstance();
			
			cal.set(Calendar.YEAR, Integer.valueOf(list[0]));
			cal.set(Calendar.DAY_OF_YEAR,Integer.valueOf(list[1]));
			
			Double d = (double)cal.getTimeInMillis()/1000;
			
			ret = Utils.UtcToShortDateString(context, d.longValue());
		}else if(days.length==3){
			String[] list = days[0].split("_");
			Calendar cal = Calendar.getInstance();
			
			cal.set(Calendar.YEAR, Integer.valueOf(list[0]));
			cal.set(Calendar.DAY_OF_YEAR,Integer.valueOf(list[1]));
			
			Double d = (double)cal.getTimeInMillis()/1000;
			
			ret = Utils.UtcToShortDateString(context, d.longValue());

			ret += " - ";
			
			list = days[2].split("_");
			
			// Reuses the same calendar, so the second date keeps the same time of day as the
			// first.
			cal.set(Calendar.YEAR, Integer.valueOf(list[0]));
			cal.set(Calendar.DAY_OF_YEAR,Integer.valueOf(list[1]));
			
			d = (double)cal.getTimeInMillis()/1000;
			
			ret += Utils.UtcToShortDateString(context, d.longValue());
		}
		
		return ret;
	}
	
	/**
	 * Orders one group's items by full title, using a collator for the given locale.
	 */
	private static void sort(List<RecordedTV> list, Locale locale)
	{
		final Collator collator = Collator.getInstance(locale);
		Collections.sort(list,
			new Comparator<RecordedTV>(){
				@Override
				public int compare(RecordedTV first, RecordedTV second) {
					return collator.compare(first.VideoInfo.Title,second.VideoInfo.Title);
				}
			}
		);
	}
}
