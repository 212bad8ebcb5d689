/*
 * Fetches the uploaded documents of one driver with a GET request and turns each returned record
 * into a CompanyDocument appended to documents. Start assigns the response handler to
 * sqResultBase, sets the path from the driver id, and only then starts the base query. If building
 * the path throws, resultCallback runs at once without a request. The handler reads errorString
 * and serverResponse from the base query and, on success, walks the records array using the count
 * in _meta. Either way the flow ends with resultCallback.onComplete, and on failure errorString
 * carries a localized message.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.CompanyDocument;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONObject;

public class SQGetPersonalDocuments extends ServerQuery {

	public ArrayList<CompanyDocument> documents = new ArrayList<CompanyDocument>(); 

	
	public SQGetPersonalDocuments(Context _context) {
		super(_context, Request.Method.GET);
	}

	public void Start(final Driver driver, final SQResult resultCallback) {		 
		
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_documents_failed) + "\n" + errorString;
				}
				else {
					try {
						// The loop trusts _meta.count rather than the array length. If records
						// holds fewer entries than count, getJSONObject throws and the catch
						// replaces errorString, while the documents already added stay in the
						// list.
						int documentsCount = serverResponse.getJSONObject("_meta").getInt("count");
						
						if (documentsCount > 0){
							for (int i = 0; i < serverResponse.getJSONObject("_meta").getInt("count"); i++) {
								JSONObject documentObject = serverResponse.getJSONArray("records").getJSONObject(i);
								
								CompanyDocument doc = new CompanyDocument();
								doc.path = documentObject.optString("path", "");
								// A missing name gets a placeholder built from the index, so the
								// fourth record becomes "Unknown 3".
								doc.name = documentObject.optString("name", "Unknown "+i);
								
								//get document type by path
								int dotIndex =  doc.path.lastIndexOf('.');
								// Only a dot after the first character counts. For example,
								// "scans/id.pdf" yields "pdf", while ".pdf" or a path without a
								// dot leaves extension unset.
								if (dotIndex>0)
								   doc.extension = doc.path.substring(dotIndex+1);

								// An unset extension is normalized to the empty string.
								if (doc.extension==null)
									doc.extension = "";
								
								doc.createdAt = documentObject.optString("created_at", "");							

								documents.add(doc);
							}
						}
							
					} catch (Exception e) {
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}	
				}
				
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_documents_failed) + "\n" + errorString;
				}
				
				
				resultCallback.onComplete();
			}
		};
		
		try {
			super.SetPath("driver_upload_document/driver/"+driver.id_driver);
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_documents_failed)+e.getLocalizedMessage();
		}

		
		if (errorString.equals(SQError.NoErr)) {
			super.Start();
		} else 
			resultCallback.onComplete();
	}
}
