/*
 * Uploads one mesh file to the print service as a multipart HTTPS POST on a background thread.
 * doInBackground writes the request and streams the file through UploadFile, whose publishProgress
 * percentages reach the host via onProgressUpdate on the UI thread. The response becomes a Result,
 * which onPostExecute turns into either a success callback carrying the JSON "redir" link or a
 * failure callback with code and message.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class UploadMeshTreatstock extends AsyncTask<Void, Integer, UploadMeshTreatstock.Result>
{
    UploadMeshTreatstock( File file, Activity activity )
    {
        m_file = file ;
        // The activity must implement OnEvent, or this cast throws ClassCastException at
        // construction.
        m_activity = ( OnEvent ) activity ;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        m_activity.OnSetProgress ( progress [0] ) ;

    }

    @Override
    protected void onPostExecute ( Result result )
    {
        // Only HTTP 200 counts as success. Other server codes and 777 all produce a message such
        // as "Error code: 404, error message: ...".
        if ( result.m_responseCode == HttpURLConnection.HTTP_OK )
        {
            m_activity.OnUploadedToTreatStockSuccess ( result.m_redirectUrl, result.m_fileName ) ;
        }
        else
        {
            String errorMessage = "Error code: " + Integer.toString ( result.m_responseCode ) + ", error message: " + result.m_responseMessage ;
            m_activity.OnUploadedToTreatStockFailure ( errorMessage ) ;
        }
    }

    /**
     * This exception is unchecked, so ReadMessage can report read failures without a throws clause
     * on its callers. The catch in doInBackground turns it into a 777 result.
     */
    class ServerReadMessageError extends RuntimeException
    {
        ServerReadMessageError(String message)
        {
            super(message);
        }
    }

    private String ReadMessage(InputStream stream) throws ServerReadMessageError
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(stream)));
            StringBuilder sb = new StringBuilder();

            String line;
            // Lines are re-joined with a newline each, so CRLF endings become plain newlines and a
            // non-empty body always ends in one.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new ServerReadMessageError(e.getMessage());
        }
    }

    private void UploadFile(DataOutputStream outputStream) throws IOException
    {
        long fileLength = m_file.length();
        long bytesSent = 0;
        // The file stream is closed however the upload ends.
        try ( InputStream fis = new FileInputStream ( m_file ) )
        {
            int availableBytes = fis.available();
            // Chunks are sized by what the stream reports as available, capped at 1 MiB (1048576
            // bytes).
            int bufferSize = Math.min(availableBytes, 1048576);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fis.read ( buffer, 0, bufferSize ) ;
            while ( bytesRead > 0 )
            {
                outputStream.write(buffer, 0, bytesRead);
                bytesSent += bytesRead;
                // The percentage is truncated: a 3145728-byte file sent in 1 MiB chunks reports
                // 33, then 66, then 100.
                publishProgress((int) (((double) bytesSent / (double) fileLength) * 100));
                availableBytes = fis.available();
                bufferSize = Math.min(availableBytes, 1048576);
                buffer = new byte[bufferSize];
                bytesRead = fis.read ( buffer, 0, bufferSize ) ;
            }
        }
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute. m_redirectUrl is null unless the
     * server answered 200.
     */
    static class Result
    {
        public Result(int responseCode, String responseMessage, String redirectUrl, String fileName )
        {
            m_responseCode = responseCode;
            m_responseMessage = responseMessage;
            m_redirectUrl = redirectUrl;
            m_fileName = fileName ;
        }

        final int m_responseCode ;
        final String m_responseMessage ;
        final String m_redirectUrl ;
        final String m_fileName ;
    }

    @Override
    protected Result doInBackground(Void... arg)
    {
        HttpsURLConnection httpsURLConnection = null;
        URL url = null;

        try
        {
            String fileName = m_file.getName() ;
            url = new URL("https://www.treatstock.com/api/v2/printable-packs?public-upload-key=YOUR_PUBLIC_UPLOAD_KEY") ;
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            // Connect and read timeouts are 7 seconds each; a timeout throws and becomes a 777
            // result.
            httpsURLConnection.setConnectTimeout(7000);
            httpsURLConnection.setReadTimeout(7000);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary declared here must match the "--*****" delimiter and the "--*****--"
            // terminator written around the file part below.
            httpsURLConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=*****");
            DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
            dataOutputStream.writeBytes("--*****\r\n");
            // The single part is named files[] and carries the file's own name as its filename.
            dataOutputStream.writeBytes( "Content-Disposition: form-data; name=\"files[]\"; filename=\"" + fileName + "\"\r\n");
            dataOutputStream.writeBytes("Content-Type: application/octet-stream\r\n");
            dataOutputStream.writeBytes("Content-Transfer-Encoding: binary\r\n");
            dataOutputStream.writeBytes("\r\n");
            UploadFile(dataOutputStream);
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.writeBytes("--*****--\r\n");
            dataOutputStream.flush();
            dataOutputStream.close();

            // Reading the status ends the request-body phase, so the body has to be fully written
            // and closed before this call.
            int serverResponseCode = httpsURLConnection.getResponseCode();
            if ( serverResponseCode == HttpURLConnection.HTTP_OK)
            {
                String serverResponseMessage = ReadMessage(httpsURLConnection.getInputStream());
                // A body that is not JSON, or that lacks "redir", throws JSONException, and the
                // catch below turns it into a 777 result.
                JSONObject jsonObject = new JSONObject ( serverResponseMessage ) ;

                return new Result(serverResponseCode, serverResponseMessage, jsonObject.getString ( "redir" ), m_file.getName()) ;
            }
            else
            {
                // Non-200 bodies are read from the error stream, and no redirect link is returned.
                String serverResponseMessage = ReadMessage(httpsURLConnection.getErrorStream());
                return new Result(serverResponseCode, serverResponseMessage, null, m_file.getName()) ;
            }
        }
        catch (Exception ex)
        {
            // 777 marks a failure on this side of the request
            return new Result(777, ex.getMessage(), null, m_file.getName()) ;
        }
        finally
        {
            // This runs on every path, so the connection is released after success, a server error
            // or an exception.
            if (httpsURLConnection != null)
            {
                httpsURLConnection.disconnect();
            }
        }
    }

    private File m_file ;
    private OnEvent m_activity ;
}
