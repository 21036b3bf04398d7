/*
 * Sends reads and writes of PLC inputs, outputs and memory as HTTP form posts from one shared
 * instance, each on its own AsyncTask. setCredentials must supply a non-empty ip first, or every
 * read and write call returns without starting a task or calling back. Each task builds an address
 * string from an area letter, a size letter and the numeric address. It posts that address with
 * the shared credentials and timeout, then reports to a ConnectorListener when it completes. Reads
 * parse the response body as a number; writes succeed when the body contains a fixed marker text.
 */
package main.java;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SSIConnector {

	//region Variables
	private String ip = "";
	private String login;
	private String password;
	/**
	 * Used as both the connect and the socket read timeout, in milliseconds; each task reads it
	 * when its background work starts, so a change also affects tasks that have not yet begun.
	 */
	private int timeout = 5000;

	private static SSIConnector sSIConnector;
	//endregion

	private static final String FORMAT = "%d";
	/**
	 * A write counts as successful only if the response body contains this text; no other part of
	 * the response is checked.
	 */
	private static final String SUCCESS_RESPONSE = "Error in Referer-URL";

	/**
	 * Size letter placed after the area letter: X for one bit at address.offset, B for a byte, W
	 * for 16 bits and D for 32 bits.
	 */
	private enum DataType { X, B, W, D }
	/**
	 * Area letter sent to the PLC; convertAddress maps Input to I, Output to Q and Memory to M.
	 */
	private enum AddressLetter { I, Q, M }
	public enum AddressType { Input, Output, Memory }

	//region Singleton initialization
	public static SSIConnector getInstance() {
		// Lazily creates the single instance on first call; its timeout and credentials are shared
		// by every task it starts.
		if(sSIConnector == null)
			sSIConnector = new SSIConnector();
		return sSIConnector;
	}

	private SSIConnector() { }
	//endregion

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Tasks read these fields when their background work starts; until ip is non-empty, all read
	 * and write calls are ignored.
	 */
	public void setCredentials(String ip, String login, String password) {
		this.ip = ip;
		this.login = login;
		this.password = password;
	}

	//region Read Value Method
	public void readValueBool(AddressType addressType, int address, int offset, ConnectorListener delegate){
		// With no ip set, the call returns silently and the delegate is never called.
		if(ip.equals("")) return;
		// The offset becomes the bit part of the address, so Input, address 5, offset 3 yields
		// IX5.3.
		new ReadTask(addressType, address, offset, DataType.X, delegate).execute();
	}

	public void readValueByte(AddressType addressType, int address, ConnectorListener delegate){
		if(ip.equals("")) return;
		new ReadTask(addressType, address, DataType.B, delegate).execute();
	}

	public void readValue16(AddressType addressType, int address, ConnectorListener delegate){
		if(ip.equals("")) return;
		new ReadTask(addressType, address, DataType.W, delegate).execute();
	}

	public void readValue32(AddressType addressType, int address, ConnectorListener delegate){
		if(ip.equals("")) return;
		new ReadTask(addressType, address, DataType.D, delegate).execute();
	}
	//endregion

	//region Write Value Method
	public void writeValueBool(AddressType addressType, int address, int offset, boolean value, ConnectorListener delegate) {
		if(ip.equals("")) return;
		new WriteTask(addressType, address, offset, value, delegate).execute();
	}

	public void writeValueByte(AddressType addressType, int address, byte value, ConnectorListener delegate) {
		if(ip.equals("")) return;
		// The byte overload of WriteTask is chosen because value is a byte, giving size B; the
		// short and int overloads below pick W and D the same way.
		new WriteTask(addressType, address, value, delegate).execute();
	}

	public void writeValue16(AddressType addressType, int address, short value, ConnectorListener delegate) {
		if(ip.equals("")) return;
		new WriteTask(addressType, address, value, delegate).execute();
	}

	public void writeValue32(AddressType addressType, int address, int value, ConnectorListener delegate) {
		if(ip.equals("")) return;
		new WriteTask(addressType, address, value, delegate).execute();
	}
	//endregion

	//region Read Task
	public class ReadTask extends AsyncTask<Void, Void, String> {
		//region Variables
		private DataType dataType;
		private AddressLetter addressLetter;
		private String address;

		private ConnectorListener delegate;

		/**
		 * Hold the parsed value, starting at zero or false; failure callbacks pass whatever is
		 * held, which is still the default because each task reads only once.
		 */
		private int value32 = 0;
		private boolean valueBool = false;
		private byte valueByte = 0;
		private short value16 = 0;
		//endregion

		//region Methods
		public ReadTask(AddressType addressType, int address, DataType dataType, ConnectorListener delegate) {
			this.addressLetter = convertAddress(addressType);
			this.address = String.valueOf(address);
			this.delegate = delegate;

			this.dataType = dataType;
		}

		public ReadTask(AddressType addressType, int address, int offset, DataType dataType, ConnectorListener delegate) {
			this.addressLetter = convertAddress(addressType);
			// Bit addresses join address and offset with a dot, so address 4 and offset 7 give
			// 4.7.
			this.address = String.valueOf(address) + "." + String.valueOf(offset);
			this.delegate = delegate;

			this.dataType = dataType;
		}

		// Method to convert any address into a recognisable address for the PLC.
		private AddressLetter convertAddress(AddressType aType) {
			switch (aType) {
				case Input:
					return AddressLetter.I;
				case Output:
					return AddressLetter.Q;
				case Memory:
					return AddressLetter.M;
				default:
					return null;
			}
		}

		/**
		 * Runs on the UI thread from onPostExecute and fires exactly one callback matching
		 * dataType, or none when delegate is null.
		 */
		private void setValue(String value){
			if(delegate != null){
				switch (dataType) {
					case X:
						if (checkValid(value)) {
							// Only 0 and 1 are accepted: a body of 1 reports (true, true), while 2
							// parses as a number but reports failure with false.
							if(Integer.parseInt(value) == 0) valueBool = false;
							else if(Integer.parseInt(value) == 1) valueBool = true;
							else {
								delegate.onReadBoolComplete(false, valueBool);
								// The break skips the success callback below.
								break;
							}
							delegate.onReadBoolComplete(true, valueBool);
						} else delegate.onReadBoolComplete(false, valueBool);
						break;
					case B:
						try{
							// Values outside the byte range fail to parse, so a body of 200
							// reports failure with 0; an empty body from a failed request fails
							// the same way.
							valueByte = Byte.parseByte(value);
							delegate.onReadByteComplete(true, valueByte);
						}
						catch(NumberFormatException e) {
							delegate.onReadByteComplete(false, valueByte);
						}
						break;
					case W:
						try{
							// Values outside -32768 to 32767 throw here and are reported as a
							// failed read.
							value16 = Short.parseShort(value);
							delegate.onRead16Complete(true, value16);
						}
						catch(NumberFormatException e) {
							delegate.onRead16Complete(false, value16);
						}
						break;
					case D:
						try{
							// An empty body, as returned when the request throws, also lands in
							// the catch.
							value32 = Integer.parseInt(value);
							delegate.onRead32Complete(true, value32);
						}
						catch(NumberFormatException e) {
							delegate.onRead32Complete(false, value32);
						}
				}
			}
		}

		private boolean checkValid(String value){
			try{
				Integer.parseInt(value);
				return true;
			}
			catch (NumberFormatException e) {
				return false;
			}
		}
		//endregion

		protected String doInBackground(Void... unused){
			// Stays empty when the request throws, which setValue later treats as a failed read.
			String value = "";
			//HttpParams: Timeout
			HttpParams httpParameters = new BasicHttpParams();

			//HttpParams: Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

			//HttpParams: Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);

			//Creating HTTPClient (default == DefaultHttpClient)
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			//Login credentials, given to the PLC when it asks for them
			HttpPost httppost = new HttpPost("http://" + ip + "/READPI");
			// Credentials are scoped to the URL's host and port; with no port in ip the URI
			// reports -1, which AuthScope treats as any port.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(httppost.getURI().getHost(), httppost.getURI().getPort()),
					new UsernamePasswordCredentials(login, password));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The request address is area letter, size letter and address, so a Memory word at
				// 10 gives MW10.
				nameValuePairs.add(new BasicNameValuePair("ADR", addressLetter.name()+dataType.name()+address));
				nameValuePairs.add(new BasicNameValuePair("FORMAT", FORMAT));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//Execute and get the response.
				HttpResponse response = httpClient.execute(httppost);

				BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without separators, so a body of 12 followed by a newline
				// yields 12.
				while ((line = r.readLine()) != null)
					total.append(line);

				value = total.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return value;
			} catch (IOException e) {
				e.printStackTrace();
				return value;
			} catch (IllegalArgumentException e) {
				return value;
			} finally {
				// Runs on every path, after the return value is fixed, shutting down the client
				// that this task created for itself.
				httpClient.getConnectionManager().shutdown();
			}
			return value;
		}

		protected void onProgressUpdate(Void... unused) {
			
		}

		/**
		 * Called on the UI thread with the string returned by doInBackground.
		 */
		protected void onPostExecute(String value){
			setValue(value);
		}
	}
	//endregion

	//region Write Task
	public class WriteTask extends AsyncTask<Void, Void, Boolean> {

		//region Attributes
		private DataType dataType;
		private AddressLetter addressLetter;
		private String address;
		private boolean valueBool;
		private byte valueByte;
		private int value32;
		private short value16;

		private ConnectorListener delegate;
		//endregion

		//region Methods
		public WriteTask(AddressType addressType, int address, int value32, ConnectorListener delegate) {
			this.addressLetter = convertAddress(addressType);
			this.address = String.valueOf(address);
			this.value32 = value32;
			this.delegate = delegate;

			// Each constructor fixes dataType to match the value field it sets, so getValue reads
			// only that field.
			dataType = DataType.D;
		}

		public WriteTask(AddressType addressType, int address, int offset, boolean valueBool, ConnectorListener delegate) {
			this.addressLetter = convertAddress(addressType);
			this.address = String.valueOf(address) + "." + String.valueOf(offset);
			this.valueBool = valueBool;
			this.delegate = delegate;

			dataType = DataType.X;
		}

		public WriteTask(AddressType addressType, int address, byte valueByte, ConnectorListener delegate){
			this.addressLetter = convertAddress(addressType);
			this.address = String.valueOf(address);
			this.valueByte = valueByte;
			this.delegate = delegate;

			dataType = DataType.B;
		}

		public WriteTask(AddressType addressType, int address, short value16, ConnectorListener delegate){
			this.addressLetter = convertAddress(addressType);
			this.address = String.valueOf(address);
			this.value16 = value16;
			this.delegate = delegate;

			dataType = DataType.W;
		}
		//endregion

		// Method to convert any address into a recognisable address for the PLC.
		private AddressLetter convertAddress(AddressType aType) {
			switch (aType) {
				case Input:
					return AddressLetter.I;
				case Output:
					return AddressLetter.Q;
				case Memory:
					return AddressLetter.M;
				default:
					return null;
			}
		}

		/**
		 * Renders the field selected by dataType as decimal text; booleans become 1 or 0, so
		 * writing true to Output 2 bit 1 sends ADR1 QX2.1 and VALUE1 1.
		 */
		private String getValue(){
			switch (dataType) {
				case X:
					return String.valueOf(valueBool ? 1 : 0);
				case B:
					return String.valueOf(valueByte);
				case W:
					return String.valueOf(value16);
				case D:
					return String.valueOf(value32);
				default:
					return "";
			}
		}

		protected Boolean doInBackground(Void... unused){
			//HttpParams: Timeout
			HttpParams httpParameters = new BasicHttpParams();

			//HttpParams: Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

			//HttpParams: Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);

			//Creating HTTPClient (default == DefaultHttpClient)
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			//Login credentials, given to the PLC when it asks for them
			HttpPost httppost = new HttpPost("http://" + ip + "/WRITEPI");
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(httppost.getURI().getHost(), httppost.getURI().getPort()),
					new UsernamePasswordCredentials(login, password));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Write request fields carry a 1 suffix, unlike the read request fields.
				nameValuePairs.add(new BasicNameValuePair("ADR1", addressLetter.name()+dataType.name()+address));
				nameValuePairs.add(new BasicNameValuePair("VALUE1", getValue()));
				nameValuePairs.add(new BasicNameValuePair("FORMAT1", FORMAT));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//Execute and get the response.
				HttpResponse response = httpClient.execute(httppost);

				BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null)
					total.append(line);

				// Any body lacking the marker falls through to return false.
				if(total.toString().contains(SUCCESS_RESPONSE))
					return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				return false;
			} finally {
				// Shuts down this task's own client on every path, after the return value is
				// fixed.
				httpClient.getConnectionManager().shutdown();
			}
			return false;
		}

		protected void onProgressUpdate(Void... unused) {

		}

		/**
		 * success always holds true or false, since every path of doInBackground returns one of
		 * them.
		 */
		protected void onPostExecute(Boolean success){
			if(delegate != null){
				delegate.onWriteComplete(success);
			}
		}
	}
	//endregion
}
