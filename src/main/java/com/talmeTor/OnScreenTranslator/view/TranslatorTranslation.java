/*
 * Runs one translation request off the UI thread and passes the text to the input/output component
 * when it finishes. If the service returns the input unchanged and bidirectional mode is on, a
 * second request swaps the languages, so text already in the target language is translated the
 * other way. Any exception becomes a null result, which onPostExecute reports through setError.
 */
package com.talmeTor.OnScreenTranslator.view;

import android.content.Context;
import android.os.AsyncTask;

import com.talmeTor.OnScreenTranslator.Preference;
import com.talmeTor.OnScreenTranslator.translation.TranslationKey;
import com.talmeTor.OnScreenTranslator.translation.TranslationRequest;

// This class asynchronously executes translation requests.
public class TranslatorTranslation extends AsyncTask<TranslationKey, Void, String> {
	private TranslatorInputOutput translation;

	public TranslatorTranslation(TranslatorInputOutput translation) {
		this.translation = translation;
	}

	@Override
	protected String doInBackground(TranslationKey... params) {
		// Exactly one key is accepted; calling execute with none or with several throws here.
		if (params.length != 1) {
			throw new IllegalArgumentException();
		}

		TranslationKey key = params[0];
		String result = null;

		try {
			TranslationRequest forwardRequest = new TranslationRequest(key);
			result = forwardRequest.invoke();

			if (result != null && result.equals(key.fromText)) {
				Context context = translation.view.view.getContext();
				Preference preference = new Preference(context);

				if (preference.getIsBidirectional()) {
					TranslationKey backwardKey = new TranslationKey();
					backwardKey.fromText = key.fromText;
					backwardKey.fromLanguage = key.toLanguage;
					backwardKey.toLanguage = key.fromLanguage;

					TranslationRequest backwardRequest = new TranslationRequest(backwardKey);
					result = backwardRequest.invoke();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// A cancelled task shows neither output nor an error.
		if (!isCancelled()) {
			if (result != null) {
				translation.setOutput(result);
			} else {
				translation.setError();
			}
		}
	}
}
