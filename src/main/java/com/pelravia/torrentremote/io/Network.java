/*
 * Drives a torrent client's web GUI under /gui/ over HTTP. Each request first loads token.html
 * with Basic auth to get a fresh token and session cookies, then calls the GUI with an action
 * query plus "&token=". One instance serves one stored server, whose credentials and address fix
 * the auth header and base URL for its lifetime. getTorrents, getFiles and getSpeedSettings read
 * JSON arrays by fixed positions and return null on any failure, while Action throws.
 * postTorrentFile uploads through a separate client that keeps cookies in a persistent cookie
 * store.
 */
package com.pelravia.torrentremote.io;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelravia.torrentremote.File;
import com.pelravia.torrentremote.Torrent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Network {

	/**
	 * Page under url whose single div#token element holds the token that every later request must
	 * send.
	 */
	private static String TOKEN_HTML = "token.html";

	/**
	 * Query prefixes appended to url; those ending in "=" or "&" expect the caller to append a
	 * value, e.g. ACTION_ADD followed by an encoded link.
	 */
	public static String ACTION_ADD = "?action=add-url&s=";
	public static String ACTION_ADD_FILE = "?action=add-file";

	public static String ACTION_DELETE = "?action=remove";
	public static String ACTION_DELETE_DATA = "?action=removedata";

	public static String ACTION_PAUSE = "?action=pause";
	public static String ACTION_RESUME = "?action=start";

	public static String ACTION_SETPROPS = "?action=setprops&hash=";
	public static String ACTION_SETTINGS = "?action=getsettings";
	public static String ACTION_SETSETTINGS = "?action=setsetting&";

	public static String ACTION_SETFILEPRIORITY = "?action=setprio&hash=";

	public static String ACTION_MOVE_UP = "?action=queueup";
	public static String ACTION_MOVE_DOWN = "?action=queuedown";
	public static String ACTION_MOVE_TOP = "?action=queuetop";
	public static String ACTION_MOVE_BOTTOM = "?action=queuebottom";

    /**
     * Set only when getToken fails with an IOException and never cleared, so it can still hold an
     * earlier failure after later calls succeed.
     */
    IOException lastException;

	String base64login;
	String url;
	Server server;

    /**
     * Both are overwritten by each getToken; token keeps its old value when the page lacks exactly
     * one div#token.
     */
    String token;
    Map<String, String> loginCookies;

	public Network(Context context, int serverId){
        Database db = new Database(context);
		server = db.getServer(serverId);

		// The "user:password" pair is Base64-encoded without line breaks for the Basic
		// Authorization header sent by every Jsoup call.
		String login = server.getUsername() + ":" + server.getPassword();
		base64login = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
		url = "http://"+server.getAddress()+":"+server.getPort()+"/gui/";
	}

	/**
	 * Only checks that address and port are non-empty; it never contacts the server.
	 */
	public boolean isOk(){
		return !TextUtils.isEmpty(server.getAddress()) && !TextUtils.isEmpty(server.getPort());
	}

	/**
	 * actionDetail is appended raw, so it must start with "&" or finish a value, e.g. ACTION_PAUSE
	 * + "&hash=ab" gives "gui/?action=pause&hash=ab&token=T"; the response body is ignored and
	 * HTTP errors surface as IOException.
	 */
	public void Action(final String action, final String actionDetail) throws IOException {
        getToken();
		Jsoup.connect(url + action + actionDetail + "&token=" + token)
				.header("Authorization", "Basic "+base64login)
                .cookies(loginCookies)
				.get();
	}

	public void postTorrentFile(Uri file, Context context) throws FileNotFoundException{
        // Fetches the token with the same kind of persistent cookie store the upload uses, so the
        // upload can send the session cookie tied to that token.
        getTokenWithCookieStore(context);

		InputStream myInputStream = context.getContentResolver().openInputStream(file);
		RequestParams params = new RequestParams();
		params.put("torrent_file", myInputStream);

		SyncHttpClient client = new SyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		client.setCookieStore(myCookieStore);
		client.setBasicAuth(server.getUsername(), server.getPassword());
		// SyncHttpClient runs the handler before post returns; the outcome is only logged, so this
		// method returns normally even when the server rejects the file.
		client.post(url+ACTION_ADD_FILE + "&token=" + token, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.d("NETWORK", "File Success");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.d("NETWORK", "File Failure");

			}
		});
		// SyncHttpClient has sent the file by now.
		try {
			myInputStream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Expects "files" to hold the hash followed by an array of [name, size, downloaded, priority,
	 * ...] rows; each file's index is its row position, which setprio requests use as the f value.
	 */
	public ArrayList<File> getFiles(final String hash) {
        getToken();
		ArrayList<File> files = new ArrayList<File>();

		final String FILES = "?action=getfiles&hash=";
		try {
			Document doc = Jsoup
					.connect(url + FILES + hash + "&token=" + token)
					.header("Authorization", "Basic "+base64login)
                    .cookies(loginCookies)
					.get();

			JSONObject result = new JSONObject(doc.text());
			JSONArray jsonFiles = result.getJSONArray("files").getJSONArray(1);
			for(int i = 0; i < jsonFiles.length(); i++){
				File file = new File();
				JSONArray fileInfo = jsonFiles.getJSONArray(i);

				file.setName(fileInfo.getString(0));
				file.setSize(fileInfo.getLong(1));
				file.setDownloaded(fileInfo.getLong(2));
				file.setPriority(fileInfo.getInt(3));
				file.setIndex(i);

				files.add(file);
			}

		} catch (final Exception e) {
			// Any failure, including network errors and unexpected JSON shape, yields null rather
			// than an empty list.
			files = null;
		}

		return files;
	}

	/**
	 * Keeps only four named settings, taking the third element of each setting row as the value; a
	 * key is absent when the server does not report it.
	 */
	public HashMap<String, String> getSpeedSettings(){
		HashMap<String, String> settings = new HashMap<String, String>();
        getToken();

		try{
			Document doc = Jsoup
					.connect(url + ACTION_SETTINGS+ "&token=" + token)
					.header("Authorization", "Basic "+base64login)
                    .cookies(loginCookies)
					.get();

			JSONObject result = new JSONObject(doc.text());
			JSONArray jsonSettings = result.getJSONArray("settings");
			for(int i=0;i<jsonSettings.length();i++){
				JSONArray setting = jsonSettings.getJSONArray(i);
				if(TextUtils.equals(setting.getString(0), "max_ul_rate")){
					settings.put("max_ul_rate", setting.getString(2));
				}else if(TextUtils.equals(setting.getString(0), "max_dl_rate")){
					settings.put("max_dl_rate", setting.getString(2));
				}else if(TextUtils.equals(setting.getString(0), "max_ul_rate_seed")){
					settings.put("max_ul_rate_seed", setting.getString(2));
				}else if(TextUtils.equals(setting.getString(0), "max_ul_rate_seed_flag")){
					settings.put("max_ul_rate_seed_flag", setting.getString(2));
				}
			}
		}
		catch(final Exception e){
			settings = null;
		}

		return settings;
	}

	/**
	 * Each torrent row is read by position: 0 hash, 2 name, 3 size, 4 progress, 5 and 6 downloaded
	 * and uploaded, 8 and 9 speeds, 10 ETA, 11 label, 17 priority, 21 status.
	 */
	public List<Torrent> getTorrents() {
        getToken();
		ArrayList<Torrent> list;

		final String LIST = "?list=1";
		try {
			Document doc =
                        Jsoup.connect(url + LIST+ "&token=" + token)
							.header("Authorization", "Basic "+base64login)
                            .cookies(loginCookies)
							.get();

			JSONObject result = new JSONObject(doc.text());
			JSONArray jsonTorrents = result.getJSONArray("torrents");
			list = new ArrayList<Torrent>();
			for (int i = 0; i < jsonTorrents.length(); i++) {
				JSONArray jsonTorrent = (JSONArray) jsonTorrents.get(i);
				Torrent torrent = new Torrent(jsonTorrent.getString(0));

				torrent.setName(jsonTorrent.getString(2));
				torrent.setSize(jsonTorrent.getDouble(3));
				torrent.setProgress(jsonTorrent.getInt(4));
				torrent.setDownloaded(jsonTorrent.getDouble(5));
				torrent.setUploaded(jsonTorrent.getDouble(6));
				torrent.setUploadSpeed(jsonTorrent.getInt(8));
				torrent.setDownloadSpeed(jsonTorrent.getInt(9));
				torrent.setEta(jsonTorrent.getInt(10));

				torrent.setStatus(jsonTorrent.getString(21));
				torrent.setLabel(jsonTorrent.getString(11));
				torrent.setPriority(jsonTorrent.getInt(17));

				list.add(torrent);
			}

		} catch (final Exception e) {
			list = null;
		}
		return list;
	}

    /**
     * The token is set inside the callback; because SyncHttpClient invokes it on the calling
     * thread before get returns, token is ready when postTorrentFile continues, and on failure it
     * keeps its old value.
     */
    private void getTokenWithCookieStore(Context context){
        SyncHttpClient myClient = new SyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        myClient.setCookieStore(myCookieStore);

        myClient.setBasicAuth(server.getUsername(), server.getPassword());

        myClient.get(url+TOKEN_HTML, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Document doc = Jsoup.parse(new String(responseBody));
                Elements results = doc.select("div#token");
                if (results.size() == 1) {
                    token = results.get(0).text();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

	/**
	 * Times out after 3000 ms; on IOException token and loginCookies keep their previous values,
	 * which are null before the first success.
	 */
	private void getToken(){
        // Get token html
        try {
            Connection.Response res = Jsoup.connect(url+TOKEN_HTML)
                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
                    .header("Authorization", "Basic "+base64login)
                    .timeout(3000)
                    .execute();

            // Saved so every later Jsoup request sends the session cookies together with the token
            // they belong to.
            loginCookies = res.cookies();

            Document doc = res.parse();

            Elements results = doc.select("div#token");
            if (results.size() == 1) {
                token = results.get(0).text();
            }
        } catch (IOException e) {
            lastException = e;
        }
	}
}
