package com.selvilia.oteklibrary2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Fetches the new-message text through a SOAP call and broadcasts it under the action given to the
 * constructor. Expects two params: index 0 is sent as AppID and index 1 as Language.
 */
public class GetNewMessageTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "GetNewMessageTask";

    // Web service info
    final public static String SOAP_ACTION = "http://tempuri.org/GetPlayNewMessage";
    final public static String NAMESPACE = "http://tempuri.org/";

    final public static String METHOD_NAME = "GetPlayNewMessage";
    private String mAction;
    private Context mContext;
    private String mURL;

    /**
     * Static, so the result is shared by every instance and overlapping tasks overwrite each
     * other's text; onPostExecute sends its own task's result instead.
     */
    public static String m_sACTION_GET_MESSAGES_CALLBACK_RESULT = "";


    public GetNewMessageTask(Context context, String strAction, String strURL) {


        mContext = context;
        mAction = strAction;
        mURL = strURL;


    }


    @Override

    protected String doInBackground(String... params) {

        // Stays empty when any step throws, so a failed call still broadcasts, carrying an empty
        // result.
        String str = "";


        try {

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo pi = new PropertyInfo();
            PropertyInfo pi2 = new PropertyInfo();

            pi.setName("AppID");
            pi.setValue(params[0]);
            pi.setType(String.class);
            request.addProperty(pi);

            pi2.setName("Language");
            pi2.setValue(params[1]);
            pi2.setType(String.class);
            request.addProperty(pi2);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;//specifies the .NET webservice returns objects rather than strings(XML data)
            envelope.setOutputSoapObject(request);

            HttpTransportSE ht = new HttpTransportSE(mURL);//Transports the SOAP XML to the webservice at the specified URL

            //send request
            ht.call(SOAP_ACTION, envelope);

            // The response must be a bare SoapPrimitive; a complex reply makes the cast throw, and
            // that is handled like any other failure.
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            str = result.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        m_sACTION_GET_MESSAGES_CALLBACK_RESULT = str;
        // The message text is also returned, so that onPostExecute sends this task's own text.
        return str;

    }

    @Override

    protected void onPostExecute(String result) {
        // The receiver has to listen for the same action string that was passed in, and reads the
        // text from the "result" extra.
        Intent new_intent = new Intent(mAction);
        new_intent.putExtra("result", result);
        mContext.sendBroadcast(new_intent);
    }

    @Override

    protected void onPreExecute() {
    }
}
