/*
 * Builds and sends one HTTP request to the server API through a shared Volley queue, storing the
 * outcome in responseString, serverResponse and errorString before the default handlers call the
 * SQResult callback's onComplete. A caller constructs it with a context and a Volley method code.
 * It then optionally sets the url, path, URL parameters, filter queries, credentials, post body or
 * image, and calls Start, which assembles the final url and sends either a form StringRequest or a
 * JsonObjectRequest. The static queue is created once, and its HTTPS connections to the two
 * configured server hosts trust only the bundled certificate. Failures whose HTTP code is not
 * ignored are also posted to the server's error-report endpoint.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerQuery {

    // Параметры запроса в виде URL-параметров
	private Map<String, String> queryMap;
	// Параметры запроса в виде множественных значений
	private JSONArray queryArray = new JSONArray();
    /**
     * Multipart body built by SetPostImage; when non-null on a form request it supplies the body
     * and content type, and getAuthorizationHeader then leaves out the urlencoded Content-Type.
     */
    private HttpEntity mHttpEntity;

    // Тип запроса (GET, POST и т.п.)
	private int method;
    //Код ответа на запрос
    private int httpResponseCode;
	// Адрес запроса
	protected String url = AppSettings.apiURL();
	// Объект запроса
	JsonObjectRequest jsonObjReq;
    // Запрос в виде формы
    StringRequest stringRequest;

    /**
     * Shared by every instance and created by the first constructor call that gets a non-null
     * context.
     */
    private static RequestQueue mRequestQueue;

	/**
	 * JSON body for JsonObjectRequest and the source of form fields for StringRequest; it is also
	 * sent as "parameters" in error reports.
	 */
	private JSONObject postJSONObject = null;

    /**
     * Basic-auth pair read by getAuthorizationHeader when OAuthToken is null; Start overwrites it
     * from the logged-in account unless useDefaultCredentials is false.
     */
    private String username = "";
    private String password = "";

    /**
     * When true and Start receives no response callback, Start sends a StringRequest form instead
     * of a JsonObjectRequest.
     */
    private Boolean isForm = false;

    /**
     * When true, sendErrorReport returns before building a report.
     */
    private Boolean disableErrorReporting = false;
    /**
     * OverideCredentials clears this so that Start keeps the explicitly set credentials.
     */
    public Boolean useDefaultCredentials = true;
    /**
     * When true, the default error handler takes its message from records.userMessage in a JSON
     * error body.
     */
    public Boolean useDefaultApi = true;
    /**
     * When non-null the Authorization header becomes a Bearer token and username and password are
     * not sent.
     */
    public String OAuthToken = null;

    /**
     * HTTP status codes for which sendErrorReport sends nothing; filled by ignoreErrorCode.
     */
    ArrayList<Integer> errCodesToIgnore = new ArrayList<Integer>();

	// Контекст, из которого вызывается метод
	private Context context;

    // Интерфейс для доступа к результатам запроса
    protected SQResult sqResultBase;

    // Текст ответа сервера
    public String responseString="";

    // Ответ сервера преобразованный в JSON
    public JSONObject serverResponse = null;

    // Ошибка, распознанная системой
    public String errorString = SQError.NoErr;

	/**
	 * With a null context no queue, context or method is set; errorString is set instead, so Start
	 * only calls onComplete and sends nothing.
	 */
	public ServerQuery( Context ctx, int methodType)
	{
        queryMap = new HashMap<String, String>();
		if (ctx != null) {
            if (mRequestQueue == null) {
                initRequestQueue(ctx);
            }
            context = ctx;
            method = methodType;
        } else {
            this.errorString = LocalizationManager.getLocalizedString(R.string.invalid_application_context);
        }

	}

	/**
	 * The default success and error handlers call onComplete on this callback without a null
	 * check, so it must be set before Start whenever Start is given no listeners.
	 */
	public void SetResultCallback(final SQResult callback)
	{
		sqResultBase = callback;
	}

    /**
     * Replaces the shared queue with one whose HurlStack adjusts each new connection. HTTPS
     * connections to the host of CSServerTestURL or CSServerLiveURL get the bundled-certificate
     * socket factory and the hostname verifier; other HTTPS and all plain HTTP connections keep
     * the defaults.
     */
    public static void initRequestQueue(final Context ctx) {
        HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection;
                if (url.getProtocol().equals("https")) {
                    HttpsURLConnection httpConnection = (HttpsURLConnection) super.createConnection(url);
                    connection = httpConnection;
                    URL testUrl = new URL(AppSettings.CSServerTestURL);
                    URL liveUrl = new URL(AppSettings.CSServerLiveURL);
                    // Only host names are compared, so any path or port on either server gets the
                    // custom SSL settings.
                    if (url.getHost().equals(testUrl.getHost()) || url.getHost().equals(liveUrl.getHost())) {
                        // If building the factory fails, the stack trace is printed and the
                        // connection continues with the default SSL settings.
                        try {
                            httpConnection.setSSLSocketFactory(getSSLSocketFactory(ctx));
                            httpConnection.setHostnameVerifier(getHostnameVerifier(ctx));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    connection = super.createConnection(url);
                }
                return connection;
            }
        };
        // Volley.newRequestQueue also starts the queue's dispatcher threads.
        mRequestQueue = Volley.newRequestQueue(ctx, hurlStack);
    }

	/**
	 * Replaces the whole url, including the API base.
	 */
	public void SetResourceURL(String url)
	{
        this.url = url;
    }

    /**
     * The path is encoded as one component, so "/" becomes %2F: for example "orders/5" appends
     * "orders%2F5". An encoding error stores its message in errorString and notifies the callback
     * at once.
     */
    public void SetPath(String path)
	{
		try {
            url = url + URLEncoder.encode(path, "UTF-8");
        } catch (Exception ex)
		{
			errorString = ex.getLocalizedMessage();
			if (sqResultBase != null)
				sqResultBase.onComplete();
		}
	}

	public void SetToForm(Boolean isForm)
	{
		this.isForm = isForm;
	}

	/**
	 * Kept in a HashMap, so a repeated key keeps only its last value; Start encodes the values
	 * later.
	 */
	public void AddURLParam(String key,String param)
	{
		queryMap.put(key, param);
	}


	// Добавляем значение фильтра
	public void AddQuery(String key, String value, String oper) throws Exception {
		// Wraps the single value so that it is sent as a one-element array.
		ArrayList<String>buffer = new ArrayList<String>();
		buffer.add(value);
		AddQuery(key, buffer, oper);
	}

	// Добавляем значение фильтра из массива
	public void AddQuery(String key, ArrayList value, String oper) throws Exception {
		// Each filter becomes one object in queryArray, which Start sends as the "q" URL
		// parameter.
		queryArray.put(queryJson(key, value, oper));
	}


	// Генерируем значение фильтра
	public static String queryString(String key, ArrayList value, String oper) throws Exception {
		// Gives the same filter as the object from queryJson, serialized to JSON text.
		return queryJson(key, value, oper).toString();
	}

	// Генерируем значение фильтра
	public static JSONObject queryJson(String key, ArrayList value, String oper) throws Exception {
		// Builds an object holding key, value and op; for example key "status", value ["open"] and
		// oper "eq" give key "status", value ["open"] and op "eq". The value is always a JSON
		// array, even for one item.
		JSONObject buffer = new JSONObject();
		buffer.put("key", key);
		buffer.put("value", new JSONArray(value));
		buffer.put("op", oper);
		return buffer;
	}

    /**
     * Переопределяем полномочия авторизации сервера
     * @param email логин
     * @param password пароль
     */
    public void OverideCredentials(String email, String password)
    {
        // The company id is appended to the password with the "@|@" separator, the same form Start
        // builds for the logged-in account; password "pw" with company id 7 becomes "pw@|@7".
        AppSettings appSettings = AppSettings.getInstance();
        SetCredentials(email, password + "@|@" + appSettings.CSCompanyID);
        this.useDefaultCredentials = false;
    }

    /**
     * Stores the values as given; callers add the company suffix themselves.
     */
    public void SetCredentials(String login, String password)
    {
        this.password = password;
        this.username = login;
    }

    /**
     * Sends the bitmap, compressed as JPEG, as a multipart part named "picture" and switches the
     * request to the form path. The multipart boundary is always "xx".
     */
    public void SetPostImage(Bitmap photo) {
        // The whole JPEG at quality 100 is held in memory before it is copied into the multipart
        // entity.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
        byte[] array = buffer.toByteArray();

        // Form mode together with a non-null mHttpEntity selects the multipart branch of Start.
        SetToForm(true); //set request type to form
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("picture", array, ContentType.create("image/jpeg"), "picture");

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setLaxMode().setBoundary("xx").setCharset(Charset.forName("UTF-8"));
        mHttpEntity = builder.build();
    }

    /**
     * The map becomes the JSON body; for form requests Gson later turns it back into a map of
     * strings.
     */
    public void SetPostParams(Map postMap)
	{
        postJSONObject = new JSONObject(postMap);
    }

    /**
     * The object is used as given.
     */
    public void SetPostParams(JSONObject postParams)
	{
        postJSONObject = postParams;
    }

	/**
	 * With no listeners, the default handlers fill the result fields and call onComplete.
	 */
	public void Start()
	{
		Start( null, null);
	}

	/**
	 * The steps run in this order: the filter array becomes the "q" parameter, all parameters are
	 * appended to url with each value encoded, the whole url is escaped, and then credentials are
	 * set. HashMap gives no fixed order for the parameters.
	 */
	public void Start(Response.Listener<JSONObject> responseCallback, Response.ErrorListener errorCallback)
	{
		// Если есть данные в массиве запроса добавим их в виде параметра
		if (queryArray!= null && queryArray.length() > 0)
		{
			// The filter array goes through queryMap, so it replaces any "q" value set with
			// AddURLParam and is percent-encoded like the other values.
			AddURLParam("q",queryArray.toString());
		}

		// Добавляем параметры запроса к URL
		if (queryMap.size() > 0)
		{
			// The first parameter gets "?" and the rest get "&", so url must not already contain a
			// query string; a=1 and b="x y" give "?a=1&b=x%20y" or the reverse order.
			int count = 0;
			for(String key : queryMap.keySet()) {
				if (count==0)
					url += "?";
				else
					url += "&";
				url += key + "=" + Uri.encode(queryMap.get(key));
				count+=1;
			}
		}

        // Escapes characters that are still illegal in the assembled url.
        url = Utilities.convertToURLEscapingIllegalCharacters(url).toString();

        // The logged-in account's credentials replace any set by SetCredentials unless
        // OverideCredentials cleared useDefaultCredentials.
        if (AccountManager.getInstance().isLogged() && this.useDefaultCredentials) {
            String email = AccountManager.getInstance().Client.email;
            String password = AccountManager.getInstance().Client.password;
            AppSettings appSettings = AppSettings.getInstance();
            SetCredentials(email, password + "@|@" + appSettings.CSCompanyID);
        }

		// An earlier error from the constructor or SetPath stops the request; only onComplete
		// runs, and errorCallback is not called.
		if (!errorString.equalsIgnoreCase(SQError.NoErr))
		{
			if (sqResultBase != null)
				sqResultBase.onComplete();
		}
		// Включен ли интернет
		else if (Utilities.hasInternetConnection())
		{
            // When the caller passes no error listener, this handler records the status code and a
            // message in fields, sends a report, then calls onComplete.
            Response.ErrorListener error;
            if (errorCallback == null)
                error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            try {
                                // networkResponse is null for timeouts and connection failures,
                                // and the catch then sets the code to 0.
                                httpResponseCode = error.networkResponse.statusCode;
                            } catch (Exception ex) {
                                httpResponseCode = 0;
                            }
                            // Timeouts and missing connections get localized messages; any other
                            // error is parsed as a JSON body.
                            if (error instanceof TimeoutError) {
                                errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_timeout);
                            } else if (error instanceof  NoConnectionError) {
                                errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_internet);
                            } else {
                                try {
                                    responseString = new String(error.networkResponse.data, "UTF-8");
                                    serverResponse = new JSONObject(responseString);
                                    if (useDefaultApi) {
                                        // A body such as {"records":{"userMessage":"Card
                                        // declined"}} sets errorString to "Card declined"; a
                                        // missing key throws and falls through to the generic
                                        // message.
                                        String err = serverResponse.getJSONObject("records").getString("userMessage");
                                        if (err != null)
                                            errorString = err;
                                    }
                                } catch (Exception ex) {
                                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                                }
                            }
                        }
                        // sendErrorReport still checks connectivity and the ignored codes.
                        sendErrorReport();
                        sqResultBase.onComplete();
                    }
                };
            else
                error = errorCallback;

            // Shared success path for both request kinds; when the string listener fails to parse
            // a response, it arrives here with errorString already set, so a report is sent.
            final Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    serverResponse = response;
                    if (!errorString.equals(SQError.NoErr)) {
                        sendErrorReport();
                    }
                    sqResultBase.onComplete();

                }
            };

            // Form responses arrive as text: responseString keeps the raw text, and a body that is
            // not a JSON object sets errorString and passes null on.
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    JSONObject serverResponse = null;
                    responseString = s;
                    try {
                        serverResponse = new JSONObject(s);
                    } catch (Exception ex) {
                        errorString = LocalizationManager.getLocalizedString(R.string.uderstand_server_response_failed);
                    }
                    jsonObjectListener.onResponse(serverResponse);
                }
            };

            // The form path is used only when the caller gives no success listener, because that
            // listener expects a JSONObject.
            if (isForm && responseCallback == null ) { // проверяем responseCallback, дабы не сделать FormRequest, вместо JsonObject
                // A multipart entity from SetPostImage gets a request that writes the entity
                // itself; otherwise the fields are sent urlencoded.
                if (mHttpEntity != null) {
                    stringRequest = new StringRequest(method, url,
                            listener, error) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Because getBody is overridden below, these params do not become the
                            // body in this branch.
                            Map<String, String> params = new Gson().fromJson(postJSONObject.toString(), new TypeToken<HashMap<String, String>>() {
                            }.getType());
                            return checkParams(params);
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return getAuthorizationHeader();
                        }

                        @Override
                        public String getBodyContentType() {
                            // The entity's content type carries the multipart boundary "xx".
                            return mHttpEntity != null ? mHttpEntity.getContentType().getValue() : "";
                        }

                        /**
                         * Тело запроса — содержимое multipart-сущности
                         */
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();

                            try {
                                // An IOException is logged, and whatever was written before it is
                                // returned as the body.
                                mHttpEntity.writeTo(bos);
                            } catch (IOException e) {
                                VolleyLog.e("IOException writing to ByteArrayOutputStream");
                            }
                            return bos.toByteArray();
                        }
                    };
                } else {
                    stringRequest = new StringRequest(method, url,
                            listener, error) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley encodes this map as the urlencoded body.
                            Map<String, String> params = new Gson().fromJson(postJSONObject.toString(), new TypeToken<HashMap<String, String>>() {
                            }.getType());
                            return checkParams(params);
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return getAuthorizationHeader();
                        }
                    };
                }
                // Caching is off, and the first timeout is 5000 ms with Volley's default retry
                // count and backoff.
                stringRequest.setShouldCache(false);
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request runs asynchronously; Start returns before any response arrives.
                mRequestQueue.add(stringRequest);
            } else {
                Response.Listener<JSONObject> jsonListener;
                // A caller-supplied listener bypasses the field updates and the onComplete call.
                if (responseCallback == null) {
                    jsonListener = jsonObjectListener;
                } else {
                    jsonListener = responseCallback;
                }

                //  Создаем обычный запрос
                jsonObjReq = new JsonObjectRequest(method, url,
                        postJSONObject, jsonListener, error) {

                    /**
                     * Передавать серверу авторизационную информацию
                     */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The same Basic or Bearer header as the form requests.
                        return getAuthorizationHeader();
                    }
                };

                jsonObjReq.setShouldCache(false);
                // Same timeout and retry settings as the form path.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mRequestQueue.add(jsonObjReq);
            }

		}
		else
		{
			// Without internet both onComplete and errorCallback are notified; errorCallback gets
			// a VolleyError carrying the message.
			errorString = LocalizationManager.getLocalizedString(R.string.no_internet);
			if (sqResultBase !=null)
			sqResultBase.onComplete();
            if (errorCallback != null)
                errorCallback.onErrorResponse(new VolleyError(errorString));
		}

        // Logs the final url at warning level under the tag "log_req".
        Log.w("log_req", url);
	}




	/**
	 * Basic auth Base64-encodes "username:password" without line breaks; user "a" and password "b"
	 * give "Basic YTpi".
	 */
	private Map getAuthorizationHeader(){
        Map<String, String> headers = new HashMap<String, String>();
        if (this.OAuthToken == null) {
            String creds = String.format("%s:%s", username, password);
            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", auth);
        }
        else {
            headers.put("Authorization", "Bearer " + OAuthToken);
        }

        // Urlencoded form requests also get their Content-Type header; a multipart body sets its own.
        if (isForm && mHttpEntity == null) {
            headers.put("Content-Type", "application/x-www-form-urlencoded");
        }

        return headers;
    }

    /**
     * Replaces null values with "" in place; put on an existing key does not change the map's
     * structure during the loop, and the form encoding never meets a null value.
     */
    private Map<String,String> checkParams(Map<String,String> map){
        for(Map.Entry<String, String> pairs : map.entrySet()) {
            if(pairs.getValue()==null){
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }

	/**
	 * Posts {"ServerErrorReports":{...}} with the app version, company id, url, method, HTTP code,
	 * post parameters and server response, through the same queue and authorization header. Each
	 * field is added in its own try block, so one failure leaves the others in place.
	 */
	private void sendErrorReport() {

        if (!Utilities.hasInternetConnection() || disableErrorReporting)
			return;

        for (Integer ignoredCode : errCodesToIgnore) {
            // The Integer is unboxed against the int, so values are compared.
            if (ignoredCode == httpResponseCode) {
                return;
            }
        }

		String methodString;

        // Any other Volley method is reported as "UNKNOWN".
        if (method == Request.Method.POST)
            methodString = "POST";
        else if (method == Request.Method.PUT)
            methodString = "PUT";
        else if (method == Request.Method.GET)
            methodString = "GET";
        else if (method == Request.Method.DELETE)
            methodString = "DELETE";
        else
            methodString = "UNKNOWN";

		final JSONObject serverErrorReportJson = new JSONObject();
		JSONObject jsonObject  = new JSONObject();

        // Добавляем версию приложения в лог
        try {
            PackageInfo pInfo = AppSettings.getDefaultContext().getPackageManager().getPackageInfo(AppSettings.getDefaultContext().getPackageName(), 0);
            // versionName "2.1" with versionCode 21 gives "v2.1 (21)".
            String version = "v" + pInfo.versionName + " (" +  pInfo.versionCode + ")";
            jsonObject.put("message","Android - " + AppSettings.CSApplicationType + " " + version);
        } catch (Exception e) {

        }

        // Добавляем номер компании в лог
        try {
            if (AccountManager.getInstance().Client != null && AccountManager.getInstance().Client.id_company != null)
                jsonObject.put("id_company", AccountManager.getInstance().Client.id_company);
        } catch (Exception e)
		{}

		try {
			jsonObject.put("resource", url);
			jsonObject.put("method", methodString);
		} catch (Exception e)
		{}

		try {
			jsonObject.put("resource", url);
			jsonObject.put("method", methodString);
			jsonObject.put("http_code", httpResponseCode);
		} catch (Exception e)
		{}

		try {
			if (postJSONObject != null)
				jsonObject.put("parameters", postJSONObject.toString());
		} catch (Exception e)
		{}

		try {
			// A null or empty response is reported as "EMPTY".
			if (responseString != null && !responseString.equals(""))
				jsonObject.put("server_response", responseString);
			else
				jsonObject.put("server_response", "EMPTY");
		} catch (Exception e)
		{
			try {
				jsonObject.put("server_response", "UNKNOWN");
			} catch (Exception d)
			{}
		}

		try {
			serverErrorReportJson.put("ServerErrorReports", jsonObject);
		} catch (Exception e)
		{}

		// The report's own outcome is only logged, so a failed report never triggers another
		// report.
		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSettings.baseURL() + "v1/global/server_error_reports", serverErrorReportJson,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.w("ErrorReport", "Error report was sent");
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					// When networkResponse is null, this line throws, and the catch skips both
					// logs.
					Log.w("ErrorReport", "Couldn't send error report " + new String(error.networkResponse.data, "UTF-8"));
					Log.w("ErrorReport", "Report:  " + serverErrorReportJson.toString());
				} catch (Exception e)
				{}
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
                return ServerQuery.this.getAuthorizationHeader();
			}
		};
        mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Affects only whether a report is sent; errorString and onComplete are handled the same way.
	 */
	public void ignoreErrorCode(Integer code) {
		errCodesToIgnore.add(code);
	}

    /**
     * Delegates each check to the platform's default hostname verifier.
     */
    private static HostnameVerifier getHostnameVerifier(final Context context) {
        return new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(hostname, session);
            }
        };
    }

    /**
     * Wraps the first trust manager from the factory; issuer lists and server checks are delegated
     * to it, so a server chain must verify against the keystore built in getSSLSocketFactory.
     */
    private static TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        // The cast throws ClassCastException if the first manager is not an X509TrustManager.
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[] { new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return originalTrustManager.getAcceptedIssuers();
            }
            public void checkClientTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) {
                try {
                    if (certs != null && certs.length > 0) {
                        certs[0].checkValidity();
                    } else {
                        originalTrustManager.checkClientTrusted(certs, authType);
                    }
                } catch (CertificateException e) {
                    Log.w("checkClientTrusted", e.toString());
                }
            }
            public void checkServerTrusted(
                    X509Certificate[] certs, String authType) throws CertificateException {
                // Сертификат сервера должен подтверждаться нашим CA
                originalTrustManager.checkServerTrusted(certs, authType);
            }
        }};
    }

    /**
     * Builds a new TLS context for each matching connection. It parses one certificate from the
     * raw resource, stores it under the alias "ca" in an empty BKS keystore, and initializes a
     * TrustManagerFactory from that keystore. The keystore holds only this certificate, so the
     * system CAs are not consulted for these hosts.
     */
    private static SSLSocketFactory getSSLSocketFactory(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getResources().openRawResource(R.raw.insoftd_cert);
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();
        // Create a KeyStore containing our trusted CAs
        KeyStore keyStore = KeyStore.getInstance("BKS");
        // Loading with null creates an empty keystore; this must happen before
        // setCertificateEntry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        TrustManager[] wrappedTrustManagers = getWrappedTrustManagers(tmf.getTrustManagers());
        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, wrappedTrustManagers, null);

        return sslContext.getSocketFactory();
    }

}
