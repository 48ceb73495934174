package com.dorvero.android.ads.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dorvero.android.ads.util.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public final class HttpHelper {

    /**
     * Returns the charset parameter of the Content-Type header. Example: "text/html;
     * charset=UTF-8" gives "UTF-8". The header key and "charset" are matched case-sensitively.
     * ISO-8859-1 is the fallback.
     */
    public static String getCharset(final Map<String, String> headers) {
        final String contentType = headers.get("Content-Type");
        if (contentType != null) {
        	final String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                final String[] pair = params[i].trim().split("=");
                if (pair.length == 2) {
                    if (pair[0].equals("charset")) {
                        return pair[1];
                    }
                }
            }
        }
        return "ISO-8859-1";
    }


    /**
     * Reads to end of stream in 1 KB chunks. The stream is not closed here; the caller closes it.
     */
    public static byte[] readStream(final InputStream stream) throws IOException {
    	final ByteArrayOutputStream output = new ByteArrayOutputStream();
    	final byte[] buffer = new byte[1024];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
    
    /**
     * Runs one HTTP request on a background thread. Only method 0 (GET) and 1 (POST) are set by
     * the constructors.
     */
    public final class HttpRequestTask extends AsyncTask<String, Void, Object> {

    	private final String url;
    	private String postBody = null;
    	private final int method;
    	private final DataCallback callback;
    	private final StatusCallback statusListener;
    	final int timeout;
    	private Context context;
    	
    	Map<String, String> headers;
    	SharedPreferences prefs; 
    	private boolean decodeBitmap = false;

    	/**
    	 * This constructor is used to Fire Get Requests with headers. call - execute();
    	 */
    	public HttpRequestTask(final String url, final DataCallback callback, final StatusCallback statusListener, final Map<String, String> headers, int timeout,Context context) {
    		this.method = 0;
    		this.url = url;
    		this.callback = callback;
    		this.statusListener = statusListener;
    		this.headers=headers;
    		this.context=context;
    		// Zero selects a 30000 ms default, used for both the connect and read timeouts.
    		if(timeout==0){
    			this.timeout = 30000;
    		}else{
    			this.timeout = timeout;
    		}
    	}
    	
    	/**
    	 * This constructor is used to Fire Post Requests with headers. call - execute();
    	 */
    	public HttpRequestTask(final String url, final String postBody, final DataCallback callback, final StatusCallback statusListener, final Map<String, String> headers, int timeout,Context context) {
    		this.method = 1;
    		this.url = url;
    		this.postBody = postBody;
    		this.callback = callback;
    		this.statusListener = statusListener;
    		this.headers=headers;
    		this.context=context;
    		if(timeout==0){
    			this.timeout = 30000;
    		}else{
    			this.timeout = timeout;
    		}
    	}
    	
    	/**
    	 * This constructor is used to Fire Get Requests for the Bitmap. call - execute();
    	 */
    	public HttpRequestTask(final String url, final DataCallback<Bitmap> callback, final StatusCallback statusListener, final boolean decodeBitmap) {
    		// This constructor sets no headers and no context, so onPreExecute does not resend
    		// pending conversions for bitmap requests.
    		this.method = 0;
    		this.url = url;
    		this.callback = callback;
    		this.statusListener = statusListener;
    		this.timeout = 30000;
    		this.decodeBitmap = true; 
    	}

    	private Map<String, List<String>> responseHeaders;
    	private int statusCode;
    	
    	private Object fetch(final String url) throws IOException {
    		Object result = null;

    		HttpURLConnection connection = null;
    		InputStream stream = null;

    		try {
    			final URL urlCon = new URL(url);
    			connection = (HttpURLConnection) urlCon.openConnection();
    			connection.setReadTimeout(timeout);
    			connection.setConnectTimeout(timeout);
    			// Automatic following does not cross between http and https. A 301, 302 or 303
    			// that still arrives is reopened once at Location below, without the headers,
    			// timeouts or body set above.
    			connection.setInstanceFollowRedirects(true);
    			// Add Headers
    			if (headers != null) {
    				for (Map.Entry<String, String> entry : headers.entrySet()) {
    					connection.setRequestProperty(entry.getKey(), entry.getValue());
    				}
    			}
    			final String methodName;
    			switch (this.method) {
    			case -1: 
    				methodName = "POST";
    				break;
    			case 0: 
    				methodName = "GET";
    				break;
    			case 1: 
    				methodName = "POST";
    				break;
    			case 2: 
    				methodName = "PUT";
    				break;
    			case 3: 
    				methodName = "DELETE";
    				break;
    			case 4: 
    				methodName = "HEAD";
    				break;
    			case 5: 
    				methodName = "OPTIONS";
    				break;
    			case 6: 
    				methodName = "TRACE";
    				break;
    			case 7: 
    				methodName = "PATCH";
    				break;
    			default: 
    				throw new IllegalStateException("Unknown method type.");
    			}
    			connection.setRequestMethod(methodName);
    			
    			connection.setDoInput(true);
    			if(postBody != null) {
    				connection.setDoOutput(true);
    				final OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
    				osw.write(postBody);
    				osw.flush();
    			}
    			final int status = connection.getResponseCode();
    			if(status != HttpURLConnection.HTTP_OK) {
    				final boolean redirect = (status == HttpURLConnection.HTTP_MOVED_TEMP
    						|| status == HttpURLConnection.HTTP_MOVED_PERM
    						|| status == HttpURLConnection.HTTP_SEE_OTHER);
    				if(redirect) {
    					//get redirect url from "location" header field
    					final String newUrl = connection.getHeaderField("Location");
    					//open the new connecion again
    					connection =  (HttpURLConnection) new URL(newUrl).openConnection();
    				}
    			}

    			connection.connect();

    			// statusCode is stored before getInputStream. For status 400 and above that call
    			// throws, and onPostExecute still sees the real code.
    			this.statusCode = connection.getResponseCode();
    			stream = connection.getInputStream();
    			responseHeaders = connection.getHeaderFields();

    			//support gzip encoding
    			if (connection.getContentEncoding() != null && connection.getContentEncoding().equalsIgnoreCase("gzip")) {
    				stream = new GZIPInputStream(stream);
    			}

    			if (this.decodeBitmap) {
    				result = BitmapFactory.decodeStream(stream);
    			} else {
    				final Map<String, String> fields = new HashMap<String, String>();
    				if (this.responseHeaders != null) {
    					// pull out the first value from each header
    					for (final String key : this.responseHeaders.keySet()) {
    						// Only the first value of each header is kept. The status line appears
    						// under a null key.
    						fields.put(key, this.responseHeaders.get(key).get(0));
    					}
    				}
    				result = new String(readStream(stream), getCharset(fields));
    			}
    		} catch(final Exception e) {
    			return null;
    		} finally {
    			if (stream != null) { stream.close(); }
    			if (connection != null) { connection.disconnect(); }
    		}

    		return result;
    	}
    	
    	
    	private Object fetchWebPage() { 
    		Object response;
    		try {
    			response = fetch(this.url);
    		} catch(Exception e) {
    			// Only a failed close in fetch reaches here. The callback then receives this
    			// message instead of data.
    			response = "Unable to retrieve web page. URL may be invalid.";
    		}
    		return response;
    	}

		@Override
		protected final Object doInBackground(String... params) {
			return fetchWebPage();
		}
		/**
		 * Before each request that has a context, every entry in "pending_conversion" is resent as
		 * a POST in its own task. Each value must be JSON with requestData and conversionURL. A
		 * malformed entry ends the loop through the outer catch, and the remaining entries are
		 * skipped.
		 */
		@Override
		 protected final void onPreExecute() {
			try {
				if(context != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						prefs = context.getSharedPreferences("pending_conversion",Context.MODE_MULTI_PROCESS);
					} else {
						prefs  = context.getSharedPreferences("pending_conversion",Context.MODE_PRIVATE);
					}
					Map<String,?> keys = prefs.getAll();
				      for(Map.Entry<String, ?> entry : keys.entrySet()) {
						final String requestData, conversionUrl;
						final String key = entry.getKey();
						JSONObject jsonDataObject = new JSONObject(entry.getValue().toString());
						requestData = jsonDataObject.getString("requestData");
						conversionUrl = jsonDataObject.getString("conversionURL");
						new AsyncTask() {
							
							// Each conversion keeps its own result, apart from the others resent.
							private boolean conversionSent = false;

							private Void sendConversion() {
								HttpURLConnection connection = null;
								try {
									connection =  (HttpURLConnection) new URL(conversionUrl).openConnection();
									// Zero means no timeout here, unlike the constructors, where 0
									// selects 30000 ms.
									connection.setReadTimeout(0);
									connection.setConnectTimeout(0);
									connection.setInstanceFollowRedirects(true);
									connection.setRequestMethod("POST");

						            connection.setDoInput(true);
			    					if(requestData != null) {
			    						connection.setDoOutput(true);
			    						final OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
			    						osw.write(requestData);
			    						osw.flush();
			    					}
									
					                connection.connect();
					                int statusCode = connection.getResponseCode();
			    					if(statusCode == HttpURLConnection.HTTP_OK) {
			    						conversionSent = true;
			    					 }
						            return null;
					            } catch(final Exception e) {
					                return null;
					            } finally {
					                if (connection != null) { connection.disconnect(); }
					            }
							}

							@Override
							protected final void onPostExecute(Object o) {
								// The stored conversion is removed only after a 200. Otherwise it
								// is retried by the next task that has a context.
								if(conversionSent) {
									SharedPreferences.Editor editor = prefs.edit();
							        editor.remove(key);
							        editor.apply();
								}
							}

							@Override
							protected final Object doInBackground(Object... arg0) {
								return sendConversion();
								
							}
						}.execute();
				      }
				}
			}catch(Exception e){ }
		}
    	
		@Override
		protected final void onPostExecute(Object o) {
			// The callback runs only on a 200. Any other code, including 0 when no response
			// arrived, goes to statusListener.
			if (this.callback != null && this.statusCode == HttpURLConnection.HTTP_OK) {
				final Map<String, String> fields = new HashMap<String, String>();
				if (this.responseHeaders != null) {
					// pull out the first value from each header
					for (final String key : this.responseHeaders.keySet()) {
						fields.put(key, this.responseHeaders.get(key).get(0));
					}
				}
				this.callback.onDataLoaded(o, fields);
			} else if (this.statusListener != null) {
				this.statusListener.onFailure(this.statusCode);
			}
		}
		
    }
    
    /**
     * Receives the response body, or a Bitmap for bitmap requests, together with the first value
     * of each header.
     */
    public interface DataCallback<T> {

        void onDataLoaded(T response, Map<String, String> headers);
        
    }
    
    /**
     * Receives the HTTP status code of a request that did not return 200.
     */
    public interface StatusCallback {
		void onFailure(Object response);
    }
    
}
