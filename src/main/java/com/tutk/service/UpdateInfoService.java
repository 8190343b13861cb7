/*
 * Downloads an update description over HTTPS from the application's network host and parses it
 * into an UpdateInfo. The Chinese or English text file is picked from the application's language
 * setting. The body is read either as JSON, when it contains braces, or as an '&'-separated list.
 * A request error is printed and leaves an empty body, which makes the method return null. A parse
 * error instead returns an object with only the fields set so far. initKey builds a TLS socket
 * factory from a raw keystore resource that serves as both the key store and the trust store.
 */
package com.tutk.service;

import com.tutk.application.MyApplication;
import com.tutk.model.UpdateInfo;
import com.tutk.sample.R;
import com.tutk.util.HttpUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Description:检测是否有新版本
 */
public class UpdateInfoService {

	/**
	 * Charset used to decode the response body.
	 */
	private final static String ENCODING = "utf-8";

	/**
	 * Used in initKey both to load the keystores and to unlock the client key.
	 */
	private static final String CLIENT_KEY_PASSWORD = "KEYSTORE_PASSWORD";

	private static final String CLIENT_TRUST_PASSWORD = "KEYSTORE_PASSWORD";

	private static final String CLIENT_AGREEMENT = "TLS";	

	public UpdateInfo getUpdateInfo(MyApplication application) throws Exception {

		// The Chinese file is the default and is replaced by update_en only when isZh() is false.
		String strURL="https://"+ application.getNetworkIP() + "//download//tutk//update.txt";
        if(!application.isZh()){
            strURL = "https://"+ application.getNetworkIP() + "//download//tutk//update_en.txt";
        }
		BufferedReader reader = null;
		StringBuilder responseBody = new StringBuilder();
		try {
			HttpClient client = new HttpUtil().getCustomClient(application.getApplicationContext());
			HttpGet get = new HttpGet(strURL);
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			reader = new BufferedReader(new InputStreamReader(content,ENCODING));
			String line = null;
			// Lines are joined with no separator. Neither parse path depends on line breaks.
			while ((line = reader.readLine()) != null) {
				responseBody.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String strResponse = responseBody.toString();

		UpdateInfo info = null;
		// An empty body, including one caused by a failed request, leaves info null.
		if (!strResponse.equals("")) {
            try {
                info = new UpdateInfo();
                // A body containing both braces is treated as a JSON object with versionName,
                // versionCode, url, size and description fields.
                if(strResponse.contains("{") && strResponse.contains("}")){
                    JSONObject jsonObject = new JSONObject(strResponse);
                    info.setVersion(jsonObject.getString("versionName"));
                    info.setVersionCode(jsonObject.getInt("versionCode"));
                    info.setUrl(jsonObject.getString("url"));
                    info.setSize(jsonObject.getString("size"));
                    // The description is split on '&', and each piece is passed to setDescription
                    // in order.
                    String[] descriptions = jsonObject.getString("description").split("&");
                    for (int i = 0; i < descriptions.length; i++)
                        info.setDescription(jsonObject.getString("description").split("&")[i]);


                }else{
                    // In the '&' layout, field 0 is ignored, 1 is the version, 2 the version code,
                    // 3 the URL, and every later field is a description. For example,
                    // "x&1.2&12&u&a&b" gives version 1.2, code 12, URL u and descriptions a and b.
                    // A body with fewer than four fields throws here.
                    info.setVersion(strResponse.split("&")[1]);
                    info.setVersionCode(Integer.parseInt(strResponse.split("&")[2]));
                    info.setUrl(strResponse.split("&")[3]);
                    for (int i = 4; i < strResponse.split("&").length; i++){
                        info.setDescription(strResponse.split("&")[i]);
                    }

                }

            } catch (Exception e) {
                // info has already been created, so a parse failure returns it partly filled
                // rather than null.
                e.printStackTrace();
            }

		}
		return info;
	}

	private SSLSocketFactory initKey(MyApplication application) throws Exception {

		// TLS context combining key managers and trust managers that are both built from the same
		// raw resource.
		SSLContext ctx = SSLContext.getInstance(CLIENT_AGREEMENT);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		KeyStore trustKeyStore = KeyStore
				.getInstance(KeyStore.getDefaultType());

		// The resource is opened twice because each KeyStore.load reads its own stream.
		InputStream inputStream = application.getApplicationContext().getResources()
				.openRawResource(R.raw.certcloud);
		InputStream inputStreamTrust = application.getApplicationContext()
				.getResources().openRawResource(R.raw.certcloud);

		keyStore.load(inputStream, CLIENT_KEY_PASSWORD.toCharArray());
		trustKeyStore.load(inputStreamTrust,
				CLIENT_TRUST_PASSWORD.toCharArray());

		keyManagerFactory.init(keyStore,
				CLIENT_KEY_PASSWORD.toCharArray());
		tmf.init(trustKeyStore);

		// The random source is a freshly created default SecureRandom.
		ctx.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(),
				new SecureRandom());

		return ctx.getSocketFactory();
	}
}
