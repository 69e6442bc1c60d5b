/*
 * Uploads one local file as a multipart/form-data POST body. While the connection is being
 * prepared it sets the multipart Content-Type with a fixed boundary, builds the body with any
 * extra form fields from appendMultipartParams first and then the file part named by
 * getBinaryBodyName, and writes it to the connection's output stream. Subclasses supply the part
 * name and may add fields, change the part's content type or replace the output stream. Params
 * keeps only the file's path, so it can travel in a Parcel and rebuilds the File on each access.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UploadMediaCommandBase")
public abstract class UploadMediaCommandBase<P extends UploadMediaCommandBase.Params, V>
        extends PostServerRequest<P, V> {

    public static final Log LOG = Log.getLog(UploadMediaCommandBase.class);

    /**
     * Made once when the class loads, so every upload in the process shares it; the same value
     * goes into the Content-Type header and into the multipart builder, and the two must match for
     * the server to split the parts.
     */
    private static final String BOUNDARY = "---------------" + UUID.randomUUID().toString();

    public UploadMediaCommandBase(Context context, P params) {
        super(context, params);
    }

    protected abstract String getBinaryBodyName();

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        // The parent sets POST; the flags it also sets are repeated here, with input enabled as
        // well.
        super.onPrepareConnection(connection);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Gives "multipart/form-data;boundary=" followed by the boundary above.
        connection.setRequestProperty("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType() + ";boundary=" + BOUNDARY);
        try {
            // Opening the output stream connects and commits the request headers, so the
            // Content-Type header must be set before this call.
            encodeRequestBody(connection, onPrepareRequestBody());
        } catch (IOException e) {
            throw new BadSessionException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new BadSessionException(e);
        }
    }

    /**
     * Hook for subclasses to add form fields ahead of the file part; the default adds none.
     * onPrepareRequestBody ignores the returned builder, so fields must be added to the builder
     * passed in.
     */
    protected MultipartEntityBuilder appendMultipartParams(MultipartEntityBuilder builder) throws IOException, NoSuchAlgorithmException {
        return builder;
    }

    protected HttpEntity onPrepareRequestBody() throws IOException, NoSuchAlgorithmException {
        // BROWSER_COMPATIBLE mode and the platform default charset decide how part headers and the
        // file name are encoded.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setBoundary(BOUNDARY)
                .setCharset(Charset.defaultCharset());
        appendMultipartParams(builder);
        onPrepareMultipartBody(builder);
        return builder.build();
    }

    /**
     * The default part uses the local file name and octet-stream. Subclasses change this through
     * getContentType or by overriding the method. The part opens and closes the file each time the
     * body is written.
     */
    protected void onPrepareMultipartBody(MultipartEntityBuilder builder) throws IOException {
        builder.addBinaryBody(
                getBinaryBodyName(),
                getParams().getFile(),
                getContentType(),
                getParams().getFile().getName());
    }


    protected ContentType getContentType() {
        return ContentType.APPLICATION_OCTET_STREAM;
    }

    protected void encodeRequestBody(HttpURLConnection connection, HttpEntity httpEntity) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = getOutputStream(connection);
            httpEntity.writeTo(outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    /**
     * Subclasses may override this to wrap or replace the stream the body is written to.
     */
    protected OutputStream getOutputStream(final HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    public static class Params implements Parcelable {
        public static final Creator<Params> CREATOR = new Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };
        /**
         * Only this path is written to a Parcel, never the file's contents.
         */
        private final String mFile;

        /**
         * Unlike the String constructor this does not check that the file exists; a missing file
         * then fails as an IOException when the part is written, which onPrepareConnection turns
         * into BadSessionException.
         */
        public Params(File file) {
            mFile = file.getAbsolutePath();
        }

        public Params(String file) {
            // The path is checked once, here, and kept exactly as given, relative or absolute.
            if(!new File(file).exists()) {
                throw new IllegalArgumentException("attempt upload missing file");
            }
            mFile = file;
        }

        /**
         * A new File is made on each call; onPrepareMultipartBody calls this twice per upload.
         */
        public File getFile() {
            return new File(mFile);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mFile='").append(mFile).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            Params params = (Params) o;

            return mFile != null ? mFile.equals(params.mFile) : params.mFile == null;

        }

        @Override
        public int hashCode() {
            return mFile != null ? mFile.hashCode() : 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mFile);
        }

        /**
         * Reads the path back without the existence check, so a file deleted since parceling still
         * yields Params.
         */
        protected Params(Parcel in) {
            mFile = in.readString();
        }
    }
}
