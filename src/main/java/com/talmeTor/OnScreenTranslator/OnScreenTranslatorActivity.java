/*
 * Runs the start screen where the user picks the language the screen is shown in, the input
 * language and the output language, then opens a translation box through the application object
 * and closes. Spinner choices flow through LanguageSelection listeners into the activity's Change
 * methods, which redraw image labels and a tappable instruction grid whose pages cycle on touch.
 * Every language index is a row or column of the shared LanguageNames table, so it must stay
 * within its bounds. Input and output choices persist in private preferences between runs, while
 * the display language is derived from the device locale each time.
 */
package com.talmeTor.OnScreenTranslator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.Locale;

public class OnScreenTranslatorActivity extends Activity implements View.OnClickListener {

	private static final String PreferenceLabel = "Preference" ;
	private static final String InputLanguageLabel = "InputLanguage" ;
	private static final String OutputLanguageLabel = "OutputLanguage" ;
	
	private static final int DefaultInputLanguage = 0 ;
	private static final int DefaultOutputLanguage = 1 ;
	
	/**
	 * Rows are the display language, ordered as the inline note says, and columns are the five
	 * selectable languages in the same order as the application's LanguageCodes, so a spinner
	 * position works directly as a language index.
	 */
	private static final String[][] LanguageNames = {
			//English, Taiwanese, Mainland
			{ "English",	"Chinese Traditional",		"Chinese Simplified",		
						"Japanese",		"Korean" },
			{ "英文",	"繁體中文",		"簡體中文",
						"日文",		"韓文" },
			{ "英语",	"繁体中文",		"简体中文",
						"日语",		"朝鲜语" },
	} ;
	/**
	 * Row indices offered in the display spinner; only the first three languages have label images
	 * and button text.
	 */
	private static final int[] DisplayableLanguages = { 0, 1, 2 } ;
	/**
	 * Indexed by display language, like the rows of LanguageNames.
	 */
	private static final String[] ButtonLabels = {
		"Start", "開始", "启动"
	} ;
	
	private OnScreenTranslatorApplication Parent ;

	private Button StartButton ;
	private PageLanguageLineControl InstructionGrid ;
	private LanguageSelection InputLanguage ;
	private LanguageSelection OutputLanguage ;
	private LanguageLabelControl LanguageLabels ;
	
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Parent = (OnScreenTranslatorApplication) getApplication(); // Get Application, not Intent
		Parent.ClearBox() ; // Destroy any box from last time
		
		StartButton = (Button) findViewById(R.id.button1) ;
		StartButton.setOnClickListener(this) ;
		
		Locale SettingsLocale = Locale.getDefault() ;
		int SettingsLanguage = 0 ;
		String LanguageCode = SettingsLocale.getLanguage() ;
		// Locale.TAIWAN and Locale.CHINA share the language code zh, so any Chinese locale first
		// maps to 1, and only a China country code then moves it to 2; zh_HK yields 1 and zh_CN
		// yields 2.
		if (Locale.TAIWAN.getLanguage().equals(LanguageCode))
				SettingsLanguage = 1 ;
		if (Locale.CHINA.getLanguage().equals(LanguageCode) &
				Locale.CHINA.getCountry().equals(SettingsLocale.getCountry()))
				SettingsLanguage = 2 ;
		// Keeps the index a valid LanguageNames row; with three rows, the values 0 to 2 pass
		// unchanged.
		SettingsLanguage %= LanguageNames.length ;
		// The grid must exist before GetLanguageBar, because creating the spinners fires selection
		// callbacks that draw into it.
		InstructionGrid = NewInstructionGrid(SettingsLanguage) ;
		
		SharedPreferences settings = getSharedPreferences (PreferenceLabel, MODE_PRIVATE) ;
		// Input and output choices range over all selectable languages
		int LastInputLanguage = settings.getInt(InputLanguageLabel, DefaultInputLanguage) % LanguageNames[0].length ;
		int LastOutputLanguage = settings.getInt(OutputLanguageLabel, DefaultOutputLanguage) % LanguageNames[0].length ;
		
		GetLanguageBar(SettingsLanguage, LastInputLanguage, LastOutputLanguage) ;
	}
	
	/**
	 * Builds the label images and the three spinners. The display spinner's callback uses
	 * LanguageLabels and both language selections, so it has to be created last.
	 */
	private void GetLanguageBar (int DisplayLanguage, int InputLanguage, int OutputLanguage) {
		LanguageLabels = new LanguageLabelControl(new ImageView[] {
				(ImageView) findViewById(R.id.InputImage),
				(ImageView) findViewById(R.id.OutputImage),
				(ImageView) findViewById(R.id.DisplayImage)
		},DisplayLanguage) ;
		this.InputLanguage = new LanguageSelection(
				(Spinner) findViewById(R.id.InputLanguageSpinner), LanguageNames[DisplayLanguage]
						,LanguageSelection.InputMaster, InputLanguage) ;
		this.OutputLanguage = new LanguageSelection(
				(Spinner) findViewById(R.id.OutputLanguageSpinner), LanguageNames[DisplayLanguage]
						,LanguageSelection.OutputMaster, OutputLanguage) ;
		int n = DisplayableLanguages.length ;
		String[]DisplayableOptions = new String[n] ;
		for (int i = 0 ; i < n ; i++) {
			int j = DisplayableLanguages[i] ;
			// Option i is language j's name taken from row i, so each display language is listed
			// in its own script; option 1 reads 繁體中文.
			DisplayableOptions[i] = LanguageNames[i][j] ;
		}
		// Not kept in a field; the spinner holds this object as its listener.
		new LanguageSelection((Spinner) findViewById(R.id.DisplayLanguageSpinner)
				, DisplayableOptions, LanguageSelection.DisplayMaster, DisplayLanguage) ;
	}
	
	/**
	 * The main grid gets line0, line1, line3, line5 and line6, in the column order of
	 * PageLanguagePictures. The second array holds line2 for output and line4 for input, then
	 * line3 and line5 again, so those two views also take part in page visibility changes.
	 */
	private PageLanguageLineControl NewInstructionGrid (int DisplayLanguage) {
		return new PageLanguageLineControl(new ImageView[] {
			(ImageView) findViewById(R.id.line0),
			(ImageView) findViewById(R.id.line1),
			(ImageView) findViewById(R.id.line3),
			(ImageView) findViewById(R.id.line5),
			(ImageView) findViewById(R.id.line6)
		},new ImageView[] {
			(ImageView) findViewById(R.id.line2),
			(ImageView) findViewById(R.id.line4),
			(ImageView) findViewById(R.id.line3),
			(ImageView) findViewById(R.id.line5)
		},DisplayLanguage) ;
	}
	
	/**
	 * Refills both language spinners with names in the new display language; Configure reselects
	 * each stored position, so the user's choices survive the switch.
	 */
	private void ChangeDisplayLanguage (int LanguageIndex) {
		this.InputLanguage.Configure(LanguageNames[LanguageIndex]);
		this.OutputLanguage.Configure(LanguageNames[LanguageIndex]) ;
		this.LanguageLabels.ChangeLanguage(LanguageIndex) ;
		InstructionGrid.ChangeDisplayLanguage(LanguageIndex) ;
		// LanguageIndex must be below three here, since ButtonLabels has only three entries.
		StartButton.setText(ButtonLabels[LanguageIndex]) ;
	}
	
	private void ChangeInputLanguage (int LanguageIndex) {
		InstructionGrid.ChangeInputLanguage(LanguageIndex) ;
	}
	
	private void ChangeOutputLanguage (int LanguageIndex) {
		InstructionGrid.ChangeOutputLanguage(LanguageIndex) ;
	}

	/**
	 * Opens the box with the current input and output indices, saves them for the next launch and
	 * closes the activity; NewBox discards any earlier box first.
	 */
	public void onClick (View v) {
		Parent.NewBox(InputLanguage.Selected
						,OutputLanguage.Selected
						,300,150) ; // Make a Translation Box
		SharedPreferences settings = getSharedPreferences(PreferenceLabel, MODE_PRIVATE) ;
	    SharedPreferences.Editor editor = settings.edit() ;
	    editor.putInt(InputLanguageLabel, InputLanguage.Selected) ;
	    editor.putInt(OutputLanguageLabel, OutputLanguage.Selected) ;
	    // commit writes synchronously, so the choices are stored before finish runs.
	    editor.commit() ;
		this.finish() ;
	}
	
	/**
	 * Base for image rows: holds views in a fixed order and fills them from an array of drawable
	 * ids at matching positions.
	 */
	private class ImageControl {
		private ImageView[] LineViews ;
		private int[] PictureIds ;
		public ImageControl (ImageView[] LineViews) {
			this.LineViews = LineViews ;
			int n = LineViews.length ;
			PictureIds = new int[n] ;
			for (int i = 0 ; i < n ; i++)
				PictureIds[i] = 0 ;
		}
		/**
		 * Pictures needs an entry for every view; a view is skipped when its entry equals its
		 * PictureIds value, and every PictureIds value starts at zero.
		 */
		protected void FillGrid (int[] Pictures) {
			for (int i = 0 ; i < LineViews.length ; i++)
				if (Pictures[i] != PictureIds[i])
					LineViews[i].setImageResource(Pictures[i]) ;
		}
	}
	
	private class LanguageLabelControl extends ImageControl {
		/**
		 * Rows are display languages; columns follow the view order input label, output label,
		 * display label.
		 */
		private int[][] LanguagePictures = {
			{ R.drawable.inputen,R.drawable.outputen,R.drawable.displayen },
			{ R.drawable.inputct,R.drawable.outputct,R.drawable.displayct },
			{ R.drawable.inputcs,R.drawable.outputcs,R.drawable.displaycs }
		} ;
		
		public LanguageLabelControl (ImageView[] LabelViews, int DefaultLanguageIndex) {
			super(LabelViews) ;
			ChangeLanguage(DefaultLanguageIndex) ;
		}
		
		public void ChangeLanguage (int LanguageIndex) {
			FillGrid(LanguagePictures[LanguageIndex]);
		}
	}
	
	/**
	 * Instruction grid with four pages. Touching any main line advances the page, and each page
	 * has its own image set for each display language.
	 */
	private class PageLanguageLineControl extends ImageControl implements View.OnTouchListener {
		private ImageView[] SpecialLineViews ;
		private int LanguageIndex ;
		/**
		 * Indexed by page, then display language, then line, with lines in the order of the main
		 * views passed in.
		 */
		private int[][][] PageLanguagePictures = {
			{ { R.drawable.line0en, R.drawable.line1, R.drawable.line3
					,R.drawable.line5n, R.drawable.line6en }
			, { R.drawable.line0ct, R.drawable.line1, R.drawable.line3
					,R.drawable.line5n, R.drawable.line6ct }
			, { R.drawable.line0cs, R.drawable.line1, R.drawable.line3
					,R.drawable.line5n, R.drawable.line6cs } } ,		
			{ { R.drawable.line0ben, R.drawable.line1, R.drawable.line3
					,R.drawable.line5l, R.drawable.line6ben}
			, { R.drawable.line0bct, R.drawable.line1, R.drawable.line3
					,R.drawable.line5l, R.drawable.line6bct}
			, { R.drawable.line0bcs, R.drawable.line1, R.drawable.line3
					,R.drawable.line5l, R.drawable.line6bcs} } ,
			{ { R.drawable.line0cen, R.drawable.line1, R.drawable.line3
					,R.drawable.line5e, R.drawable.line6cen}
			, { R.drawable.line0cct, R.drawable.line1, R.drawable.line3
					,R.drawable.line5e, R.drawable.line6cct}
			, { R.drawable.line0ccs, R.drawable.line1, R.drawable.line3
					,R.drawable.line5e, R.drawable.line6ccs} } ,
			{ { R.drawable.line0den, R.drawable.line1d, R.drawable.line3
					,R.drawable.line5e, R.drawable.line6den}
			, { R.drawable.line0dct, R.drawable.line1d, R.drawable.line3
					,R.drawable.line5e, R.drawable.line6dct}
			, { R.drawable.line0dcs, R.drawable.line1d, R.drawable.line3
					,R.drawable.line5e, R.drawable.line6dcs} } ,
		} ;
		private int PageIndex = 0 ;
		
		/**
		 * Row 0 is drawn on the output view (line2) and row 1 on the input view (line4); the
		 * columns are the five selectable languages.
		 */
		private int[][] SpecialLanguagePictures = 
		{ { R.drawable.line2en, R.drawable.line2ct, R.drawable.line2cs
			,R.drawable.line2ja, R.drawable.line2ko }
		, { R.drawable.line4en, R.drawable.line4ct, R.drawable.line4cs
			,R.drawable.line4ja, R.drawable.line4ko } } ;
		
		public PageLanguageLineControl (ImageView[] LineViews
										,ImageView[] SpecialLineViews
										,int DefaultLanguageIndex) {
			super(LineViews) ;
			for (ImageView v : LineViews)
				v.setOnTouchListener(this) ;
			// Placeholder until the call below sets the real index, which ChangePage needs.
			LanguageIndex = -1 ;
			this.SpecialLineViews = SpecialLineViews ;
			ChangeDisplayLanguage(DefaultLanguageIndex) ;
		}
		
		/**
		 * Redraws the current page in the new language and records that language for later page
		 * changes.
		 */
		public void ChangeDisplayLanguage (int LanguageIndex) {
			int[][] LanguagePictures = PageLanguagePictures[PageIndex] ;
			this.LanguageIndex = LanguageIndex ;
			FillGrid(LanguagePictures[LanguageIndex]) ;
		}
		
		public void ChangeOutputLanguage (int LanguageIndex) {
			SpecialLineViews[0].setImageResource(
					SpecialLanguagePictures[0][LanguageIndex]) ;
		}
		
		public void ChangeInputLanguage (int LanguageIndex) {
			SpecialLineViews[1].setImageResource(
					SpecialLanguagePictures[1][LanguageIndex]) ;
		}
		
		/**
		 * Page 3 is the last of the four: there the special views are hidden, and on every other
		 * page they are shown again. Visibility is set only when it differs.
		 */
		public void ChangePage (int PageIndex) {
			this.PageIndex = PageIndex ;
			FillGrid(PageLanguagePictures[PageIndex][LanguageIndex]) ;
			int Visibility = (PageIndex==3)?View.GONE:View.VISIBLE ;
			for (int i = 0 ; i < SpecialLineViews.length ; i++)
				if (SpecialLineViews[i].getVisibility() != Visibility)
					SpecialLineViews[i].setVisibility(Visibility) ;
		}
		
		/**
		 * Only ACTION_DOWN advances, cycling 0, 1, 2, 3, 0. Returning true consumes the gesture,
		 * so its later events also arrive here.
		 */
		public boolean onTouch (View v, MotionEvent m) {
			if (m.getAction() == MotionEvent.ACTION_DOWN) {
				ChangePage((PageIndex+1)%PageLanguagePictures.length) ;
			}
			return true ;
		}
	}
	
	/**
	 * Binds one spinner to one role. MasterCode decides which Change method a new choice goes to,
	 * and Selected keeps the last chosen position for onClick and for reconfiguration.
	 */
	private class LanguageSelection implements AdapterView.OnItemSelectedListener {

		private Spinner Display ;
		
		public int Selected ;
		
		public static final int DisplayMaster = 1 ;
		public static final int InputMaster = 2 ;
		public static final int OutputMaster = 3 ;
		
		private int MasterCode ;
		
		public LanguageSelection (Spinner Display, String[] Options, int MasterCode, int DefaultSelected) {
			this.Display = Display ;
			this.Selected = DefaultSelected ;
			this.MasterCode = MasterCode ;
			Configure(Options) ;
		}
		
		/**
		 * Swapping the adapter loses the spinner's position, so Selected is reapplied at the end;
		 * this is what keeps a choice across display-language changes.
		 */
		public void Configure (String[] Options) {
			ArrayAdapter<String> filler = 
					new ArrayAdapter<String>(OnScreenTranslatorActivity.this
							,android.R.layout.simple_spinner_item, Options) ;
			filler.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
			Display.setAdapter(filler) ;
			Display.setOnItemSelectedListener(this) ;
			Display.setSelection(Selected, true) ;
		}
		
		public void onItemSelected (AdapterView<?> parent, View v, int position, long id) {
			// Skips AdapterView.INVALID_POSITION, which is -1.
			if (position >= 0) {
				Selected = position ;
			    switch (MasterCode) {
			    case DisplayMaster:
			    	ChangeDisplayLanguage(position) ;
			    	break ;
			    case InputMaster:
			    	ChangeInputLanguage(position) ;
			    	break ;
			    case OutputMaster:
			    	ChangeOutputLanguage(position) ;
			    	break ;
			    }
			}
		}
		
		/**
		 * Leaves Selected at its last value when the selection is cleared.
		 */
		public void onNothingSelected (AdapterView<?> parent) {
			
		}
	}
	
}
