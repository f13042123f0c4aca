/*
 * Posts a UTF-8 string with 5-second connect and read timeouts and returns the body on status 200.
 * Any other status, and any Throwable, yields an empty string, never null. The reader and the
 * stream are closed in finally.
 */
package cn.com.chinatelecom.account.report;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {

	public static String postData(Context context, final String postUrl,final String postData) {
		URL url;
		BufferedReader reader =null;
		InputStream ins = null;
		try {
			url = new URL(postUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setUseCaches(false);
			conn.addRequestProperty("Accept-Charset", "UTF-8");
			// With null or empty data, connect() opens the connection without writing a body, so
			// the POST goes out empty.
			if (!TextUtils.isEmpty(postData)) {
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
				dos.write(postData.getBytes("UTF-8"));
				dos.flush();
				dos.close();
			} else {
				conn.connect();
			}
			int status = conn.getResponseCode();
			if ( status == 200 ){
				ins = conn.getInputStream();
				StringBuilder sb = new StringBuilder();
				// The reader uses the platform default charset, and every line, the last one
				// included, gets a "\n" after it; a body "a\r\nb" comes back as "a\nb\n".
				reader = new BufferedReader(new InputStreamReader(ins));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				return sb.toString();
			}
		} catch (Throwable t){
			t.printStackTrace();
		} finally {
			try {
				if ( reader != null ){ reader.close(); }
				if ( ins != null ){ ins.close(); }
			} catch ( Exception e ){
				e.printStackTrace();
			}
		}
		return "";
	}
}
