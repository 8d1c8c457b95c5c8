/*
 * Builds a sorted list of language choices from a string-array resource, shows them through a
 * spinner adapter, and on a new selection saves the language through the LanguagePreferences
 * singleton and restarts the given activity class in a fresh task. Both constructors go through
 * initialize, which fills the locale list; the spinner constructor then preselects the entry
 * matching the current app language before it attaches its selection listener. LocaleHolder wraps
 * each Locale with a label computed once, which the adapter views display.
 */
package com.gartatix.common.language;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartatix.common.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * A Language Switcher object so that you may create a list of supported language
 */
public class LanguageSwitcher {
	private Activity context;
	private Class<?> restartClass;
	/**
	 * A string-array resource id whose items are language codes, not the tags themselves.
	 */
	private int enabledLanguageTags;
	private ArrayList<LocaleHolder> enabledLocales;
	/**
	 * String resource id used as the label of the entry for the default-language marker.
	 */
	private int defaultTextStringResourceId;
	
	public LanguageSwitcher(Activity context, Class<?> classToRestart, int defaultStringId, int stringArrayId){
		initialize(context, classToRestart, defaultStringId, stringArrayId);
	}
	
	public LanguageSwitcher(Activity context, Spinner spinner, 
			Class<?> classToRestart, int defaultStringId, int stringArrayId,
			final LanguageEvent languageCallbacks){
		initialize(context, classToRestart, defaultStringId, stringArrayId);
		
		spinner.setAdapter(getLanguagesArrayAdapter());
		// The listener is detached while the initial selection is set, so preselecting an entry
		// cannot switch the language.
		spinner.setOnItemSelectedListener(null);
		spinner.setSelection(0, false);
		
		// loop while the location doesn't match, locales are sorted
		for (int i = 0; i < this.enabledLocales.size(); i++){
			// The first locale whose language matches the app language wins; if none matches, the
			// selection stays at index 0.
			if (LanguagePreferences.getInstance(context).isCurrentLocale(this.enabledLocales.get(i).getLocale())){
				spinner.setSelection(i);
				break;
			}
		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selectedView,
					int selectedIndex, long selectedId) {
				
				Locale locale = ((LocaleHolder)adapterView.getItemAtPosition(selectedIndex)).getLocale();
				// Selecting the language already in use returns early, so a selection event fired
				// by the spinner itself does not trigger a save and restart.
				if (LanguagePreferences.getInstance(context).isCurrentLocale(locale)) return;
				// The language is saved and the restart activity is started before the optional
				// callback runs.
				setAppLanguage(locale);
				
				if(languageCallbacks != null){
					languageCallbacks.switched(locale);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}
	
	private void initialize(Activity context, Class<?> classToRestart, int defaultStringId, int stringArrayId){
		this.context = context;
		this.restartClass = classToRestart;
		this.enabledLanguageTags = stringArrayId;
		this.defaultTextStringResourceId = defaultStringId;
		
		cacheEnabledLocales();
	}
	
	public ArrayAdapter<LocaleHolder> getLanguagesArrayAdapter(){
		
		// The layout id 0 is never inflated by the adapter, because both view methods are
		// overridden and inflate their own layouts.
		return new ArrayAdapter<LocaleHolder>(context, 0, enabledLocales){

			@Override
			public View getDropDownView(int position, View preExistingView, ViewGroup dropdownParent){
				
				View view = preExistingView; 
		        if (view == null) {
		            LayoutInflater vi = context.getLayoutInflater();
		            // The root of this layout is cast straight to TextView below, so it must be a
		            // TextView.
		            view = vi.inflate(R.layout.language_view_item, dropdownParent, false);
		        }
		        
		        String item = getItem(position).toString();

		        // the drop down item layout is a single TextView
		        ((TextView) view).setText(item);
		        
				return view;
			}

			@Override
			public View getView(int position, View preExistingView, ViewGroup parent) {
				View view = preExistingView; 
		        if (view == null) {
		            LayoutInflater vi = context.getLayoutInflater();
		            // Unlike the drop-down item, this layout is searched for the languageName
		            // child view.
		            view = vi.inflate(R.layout.language_view, parent, false);
		        }
		        
		        String item = getItem(position).toString();
		        ((TextView) view.findViewById(R.id.languageName)).setText(item);
		        
				return view;
			}
			
		};
	}
	
	public ArrayList<LocaleHolder> getEnabledLocales(){
		return enabledLocales;
	}
	
	private void cacheEnabledLocales(){
		
    	// A new list is built on each call, and it replaces the field only at the end.
    	ArrayList<LocaleHolder> supportedLanguages = new ArrayList<>();
    	
    	//Add in the default language which isn't in the enabled languages
    	if(!LanguagePreferences.getInstance(context).isDefaultSystemLanguage()){
    		// The marker entry is added only while a specific language is saved; for example, with
    		// "fr" saved the list holds the marker plus every code from the array.
    		Locale loc = new Locale(LanguagePreferences.DEFAULT_LANGUAGE);
    		supportedLanguages.add(
    				new LocaleHolder(
    						context,
    						loc, 
    						defaultTextStringResourceId));
    	}
    	
    	//Add in all of the Supported languages from the string array resource
    	for(String languageTag: context.getResources().getStringArray(enabledLanguageTags)){
    		Locale loc = new Locale(languageTag);
    		supportedLanguages.add(new LocaleHolder(context, loc, defaultTextStringResourceId));
    	}
    	
    	//Sort all the languages for nicer viewing
		Collections.sort(supportedLanguages, new Comparator<LocaleHolder>(){
				   @Override
				   public int compare(LocaleHolder o1, LocaleHolder o2){
				       // Ordering uses Locale display names in the current default locale, not the
				       // cached labels, so the marker entry sorts by the display name of its raw
				       // code.
				       return o1.getLocale().getDisplayName().compareTo(o2.getLocale().getDisplayName());
				   }
		});
		
		//Set the currently enabled locales
		this.enabledLocales = supportedLanguages;
	}
	
	/**
	 * When the default is selected this returns the process default, which setLanguage has set to
	 * the remembered system locale.
	 */
	public Locale getAppLanguage(){
		return 
				LanguagePreferences.getInstance(context).isDefaultSystemLanguage() ?
						Locale.getDefault() : LanguagePreferences.getInstance(context).getAppLocale();
	}
	
	public LocaleHolder getAppLocaleHolder(){
		
		return new LocaleHolder(
						context, 
						getAppLanguage(), 
						defaultTextStringResourceId);
	}
	
	public void setAppLanguage(Locale loc){
		
		// Skips the save and restart when the language is already current.
		if(LanguagePreferences.getInstance(context).isCurrentLocale(loc)){
			return;
		}
		
		// getInstance returns the already created singleton whatever context is passed, so the
		// preference is committed to the same store that is read everywhere else.
		LanguagePreferences.getInstance(context.getBaseContext()).setLanguage(loc, true);
		
		cacheEnabledLocales();
		restartApp();
	} 
	
	public interface LanguageEvent{
		void switched(Locale locale);
	}
	
	private void restartApp(){
		Intent intent = new Intent(context.getApplicationContext(), this.restartClass);
		
		// These flags clear the existing task and start the activity in a new one, so it is
		// rebuilt under the updated configuration.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("EXIT", true);
		context.startActivity(intent);
	}
	
	/**
	 * Class wrapper for {@link Locale} objects so you can display and compare them.
	 */
	public static class LocaleHolder implements Serializable {

		private static final long serialVersionUID = 7031219876918997783L;
		
		private Locale locale;
		private String toStringCache;
		
		LocaleHolder(Context context, Locale loc, int stringResourceId){
			locale = loc;
			// The label is computed once here, so it keeps the display language that was in effect
			// when the holder was built.
			toStringCache = cacheToString(context, stringResourceId);
		}
		
		//Cache the toString so we do faster Locale.getDisplayName() cross comparisons
		@Override
		public String toString(){
			return toStringCache;
		}

		/**
		 * Used for caching the language default text
		 * @param context Used for getting resource Strings
		 * @param defaultStringResourceId The resource to get for the language you chose.
		 * @return Default Language String to Display
		 */
		private String cacheToString(Context context, int defaultStringResourceId){

			// For example, Locale("fr") under an English default gives "French" and "français", so
			// the label is "French - français"; for English both names match, giving "English".
			String myLanguageName = locale.getDisplayName();
	        String OFLanguageName = locale.getDisplayName(locale);

			// The default-language marker is labeled from the string resource instead of a locale
			// name.
			if (locale.getLanguage().equals(LanguagePreferences.DEFAULT_LANGUAGE)){
				return context.getString(defaultStringResourceId);
			} else {
				if (myLanguageName.equals(OFLanguageName)){
					return myLanguageName;
				} else {
					return myLanguageName + " - " + OFLanguageName;
				}
			}
		 }
		
		/*
		 * Get Locale data from this custom Locale Holder for the entire Language Object.
		 */
		public Locale getLocale(){
			return locale;
		}
	}
}
