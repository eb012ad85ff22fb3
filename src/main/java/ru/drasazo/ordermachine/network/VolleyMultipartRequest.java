/*
 * Sends files and form fields with Volley as one multipart/form-data body written by hand. getBody
 * writes a part for each string field from getParams, then a part for each file from getByteData,
 * and ends with the closing boundary. Subclasses supply the fields and files by overriding those
 * two methods. On success the raw NetworkResponse goes to the listener unparsed.
 */
package ru.drasazo.ordermachine.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: the form fields of getParams and the files of getByteData. The
 * response is handed on as it came.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed per instance from the clock at construction, so the Content-Type header and every
     * delimiter in getBody use the same string.
     */
    private final String mBoundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * The files to send, by form field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null means no file parts, so getBody writes only the form fields and the closing
        // boundary.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Volley's getParams returns null unless overridden, and the null check turns that
            // into no field parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // A part is --boundary CRLF, its headers, a blank line, the value and CRLF.
                    // For a field id with value 5 and boundary B that gives --B, then
                    // Content-Disposition: form-data; name="id", a blank line and 5.
                    write(body, "--" + mBoundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                            + param.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> part : data.entrySet()) {
                    DataPart file = part.getValue();
                    write(body, "--" + mBoundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + part.getKey()
                            + "\"; filename=\"" + file.getFileName() + "\"\r\n"
                            + "Content-Type: " + file.getType() + "\r\n\r\n");
                    // The file bytes go in raw, and the CRLF after them ends the part before the
                    // next delimiter.
                    body.write(file.getContent());
                    write(body, "\r\n");
                }
            }
            // The boundary with a trailing -- marks the end of the body.
            write(body, "--" + mBoundary + "--\r\n");
        } catch (IOException e) {
            // The writes are in memory, but OutputStream.write declares IOException, so it is
            // rethrown as AuthFailureError, the checked exception getBody may throw.
            throw new AuthFailureError("Can't write multipart body", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file of the body: its name, bytes and content type.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
