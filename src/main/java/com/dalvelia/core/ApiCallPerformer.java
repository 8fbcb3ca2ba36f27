/*
 * Sends a named API call as an HTTP POST and turns the JSON reply into a response schema. The
 * constructor builds one Gson instance that every call shares: it reads dates in two formats,
 * leaves out fields whose RequestParameter type is not BODY, and handles every Schema subtype
 * through a reflective adapter that walks the fields the schema reports. performCall puts URI-type
 * fields in the query string and HEADER-type fields in request headers, writes the remaining
 * fields as the JSON body, then reads the reply through the same Gson. Failures reach the caller
 * as the nested Exception, typed as a network error.
 */
package com.dalvelia.core;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.dalvelia.core.annotations.CollectionParameter;
import com.dalvelia.core.annotations.RequestParameter;
import com.dalvelia.core.exceptions.CoreException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ApiCallPerformer {

	// ================= Constants =================

	private final static long CONNECTION_TIMEOUT_MILLIS = 5000;
	/**
	 * Applied together with the connect timeout in performCall; both are cast to int because
	 * HttpURLConnection takes int milliseconds.
	 */
	private final static long READ_TIMEOUT_MILLIS = 30000;
	private static final String LOGTAG = "ApiCallPerformer";

	// ================= Fields =================

	private String mUri;
	/**
	 * Built once in the constructor and shared by performCall, serialize and deserialize, so all
	 * of them follow the same field and date rules.
	 */
	private Gson mGson;

	// ================= Constructors =================

	public ApiCallPerformer(String uri) {
		mUri = uri;
		// The Date deserializer registered below takes over reading, while this format still
		// governs how dates are written.
		mGson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ssZ")
				.registerTypeAdapter(
						Date.class,
						new JsonDeserializer<Date>() {
							@Override
							public Date deserialize(final JsonElement json, final java.lang.reflect.Type typeOfT,
									final JsonDeserializationContext context) throws JsonParseException {
								// getAsJsonPrimitive throws for an object or array value, so only
								// primitive values reach the parsing loop.
								final String date = json.getAsJsonPrimitive().getAsString();
								Date d = null;
								final String[] formats = {
										"yyyy-MM-dd HH:mm:ssZ",
										"yyyy-MM-dd HH:mm:ss.SSSSSSSZ"
								};
								// Formats are tried in order and the first that parses wins; with
								// a fraction the first format fails at the dot and the second
								// reads the remaining digits, e.g. .1234567 is cut to .123 and
								// read as 123 ms.
								for (String format : formats) {
									try {
										// SimpleDateFormat is not thread-safe, so a new one is
										// made per attempt rather than shared across calls. It
										// reads every fraction digit as milliseconds, so the
										// fraction is cut to three digits first.
										d = new SimpleDateFormat(format).parse(date.replaceFirst("(\\.\\d{3})\\d+", "$1"));
										break;
									} catch (ParseException e) {
										// ignore
									}
								}
								// An unparseable date is logged and returned as null instead of
								// thrown, so the field ends up null and the rest of the object
								// still loads.
								if (d == null) {
									Log.w(LOGTAG, "Failed to parse date \"" + date + "\"");
								}
								return d;
							}
						})
				.setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						final RequestParameter annotation = f.getAnnotation(RequestParameter.class);
						// A field without the annotation, or typed BODY, stays in the JSON; any
						// other type is left out, as performCall sends URI and HEADER fields
						// elsewhere.
						return annotation != null && annotation.value() != RequestParameter.Type.BODY;
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				})
				.registerTypeAdapterFactory(new TypeAdapterFactory() {
					// Cache of one adapter per field type; the shared Gson can be used from
					// several threads at once, so access goes through the synchronized method
					// below.
					final Map<TypeToken<?>, TypeAdapter<?>> mDefaultAdapters = new HashMap<>();

					// Asks Gson only on a cache miss; for a nested Schema field the adapter
					// returned comes from this same factory again.
					private synchronized TypeAdapter getDefaultTypeAdapter(Gson gson, TypeToken<?> token) {
						TypeAdapter<?> adapter = mDefaultAdapters.get(token);
						if (adapter == null) {
							adapter = gson.getAdapter(token);
							mDefaultAdapters.put(token, adapter);
						}
						return adapter;
					}

					// Same rule as the exclusion strategy, needed here because this adapter walks
					// fields itself instead of using Gson's reflective adapter.
					private boolean shouldSkipField(final Field f) {
						final RequestParameter annotation = f.getAnnotation(RequestParameter.class);
						return annotation != null && annotation.value() != RequestParameter.Type.BODY;
					}

					@Override
					public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
						final Class<?> rawType = type.getRawType();
						// Returning null tells Gson this factory does not handle the type, so
						// non-Schema types fall through to the next factory.
						if (!Schema.class.isAssignableFrom(rawType)) {
							return null;
						}
						// A fresh adapter per requested type, capturing type and rawType so
						// generic field types can be resolved against the concrete token.
						TypeAdapter<Schema> res = new TypeAdapter<Schema>() {
							@Override
							public void write(final JsonWriter out, final Schema value) throws IOException {
								if (value == null) {
									out.nullValue();
									return;
								}
								out.beginObject();
								final Class<?> actualClass = value.getClass();
								for (final Field f : value.getFields()) {
									if (shouldSkipField(f)) {
										continue;
									}
									// Resolves type variables in the field's declared type against
									// the requested token; a field declared as T in a schema
									// requested with T bound to String resolves to String, so the
									// matching adapter is picked.
									final java.lang.reflect.Type fieldType = $Gson$Types.resolve(type.getType(), rawType, f.getGenericType());

									// Making the field accessible lets private schema fields be
									// read without getters.
									if (!f.isAccessible())
										f.setAccessible(true);

									final Object fieldValue;
									try {
										fieldValue = f.get(value);
									} catch (final IllegalAccessException e) {
										Log.e(LOGTAG, "Schema " + actualClass.getName() + " - " + f.getName()
												+ " - field must be acessible");
										throw new IOException("Failed to access field " + f.getName()
												+ " in " + actualClass.getName());
									}
									// A null field value is still written by the field adapter; the
									// writer then drops it together with its name, so null fields
									// do not appear in the JSON.
									out.name(value.serializedNameForField(f));
									// The JSON name comes from the schema rather than the Java
									// field name, and the value is written with Gson's adapter for
									// the resolved field type.
									getDefaultTypeAdapter(gson, TypeToken.get(fieldType)).write(out, fieldValue);
								}
								out.endObject();
							}

							@Override
							public Schema read(JsonReader in) throws IOException {
								// A JSON null yields a null schema; the token is still consumed so
								// the reader moves past it.
								if (in.peek() == JsonToken.NULL) {
									in.nextNull();
									return null;
								}
								Schema result;
								try {
									// newInstance needs a no-argument constructor the adapter can
									// reach; both failure kinds are logged and surface as
									// IOException.
									result = (Schema) rawType.newInstance();
								} catch (InstantiationException e) {
									Log.e(LOGTAG, "Schema " + rawType.getName() + " must be default-constructible");
									throw new IOException("Failed to instantiate " + rawType.getName());
								} catch (IllegalAccessException e) {
									Log.e(LOGTAG, "Schema " + rawType.getName() + " must be have public default constructor");
									throw new IOException("Failed to instantiate " + rawType.getName());
								}
								in.beginObject();
								final Class<?> actualClass = result.getClass();
								final Collection<Field> fields = result.getFields();
								final Map<String, Field> fieldsByName = new HashMap<String, Field>(fields.size());
								for (final Field f : fields) {
									if (shouldSkipField(f)) {
										continue;
									}
									final String name = result.serializedNameForField(f);
									// Only the first field with a given serialized name is mapped;
									// a later field with the same name is logged and never filled,
									// so it keeps its default.
									if (fieldsByName.containsKey(name)) {
										Log.e(LOGTAG, "Schema " + actualClass.getName()
												+ " has collision in field names; field with serialization name " + name
												+ " cnflicts with previously declared field with name " +
												fieldsByName.get(name).getName() + " and will be ignored during deserialization");
									} else {
										fieldsByName.put(name, f);
									}
								}
								// Keys are matched by serialized name; unknown keys and keys of
								// skipped non-BODY fields have no entry, and their whole value,
								// nested objects included, is skipped.
								while (in.hasNext()) {
									Field f = fieldsByName.get(in.nextName());
									if (f == null) {
										in.skipValue();
									} else {
										final TypeToken<?> fieldToken = TypeToken.get(
												$Gson$Types.resolve(type.getType(), actualClass, f.getGenericType()));
										final TypeAdapter<?> adapter = getDefaultTypeAdapter(gson, fieldToken);
										Object fieldValue;
										try {
											fieldValue = adapter.read(in);
										} catch (JsonSyntaxException e) {
											Log.e(LOGTAG, "Schema " + actualClass.getName()
													+ " field \"" + f.getName() + "\": could not parse \"" + in.peek().name() +
													"\" value;");
											throw new IOException("Failed to parse field " + f.getName() + " in " + actualClass.getName(), e);
										}
										// A JSON null for a primitive field is skipped because
										// reflection cannot store null in a primitive; the field
										// keeps its default, such as 0 or false.
										if (fieldValue == null && f.getType().isPrimitive()) {
											continue;
										}
										if (!f.isAccessible())
											f.setAccessible(true);
										try {
											f.set(result, fieldValue);
										} catch (final IllegalAccessException e) {
											Log.e(LOGTAG, "Schema " + actualClass.getName() + " - " + f.getName()
													+ " - field must be acessible");
											throw new IOException("Failed to access field " + f.getName()
													+ " in " + actualClass.getName());
										} catch (final IllegalArgumentException e) {
											Log.e(LOGTAG, "Schema " + actualClass.getName() + " - " + f.getName()
													+ " - argument invalid");
											throw new IOException("Failed to assign value: " + fieldValue.toString()
													+ " to field " + f.getName() + " in " + actualClass.getName());
										}
									}
								}
								in.endObject();
								return result;
							}
						};
						return (TypeAdapter<T>) res;
					}
				})
				.registerTypeAdapterFactory(new TypeAdapterFactory() {
					@Override
					public final <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
						// Handles JsonElement and any subtype by delegating reads and writes to
						// Gson's own adapter for JsonElement.
						if (!JsonElement.class.isAssignableFrom(type.getRawType())) {
							return null;
						}

						final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
						@SuppressWarnings("unchecked")
						// Replacement <T> is the same
								TypeAdapter<T> result = (TypeAdapter<T>) new TypeAdapter<JsonElement>() {
							@Override
							public void write(final JsonWriter out, final JsonElement value) throws IOException {
								elementAdapter.write(out, value);
							}

							@Override
							public JsonElement read(final JsonReader in) throws IOException {
								return elementAdapter.read(in);
							}
						};
						return result;
					}
				})
				.create();
	}

	// ================= Public methods =================

	public <Q extends RequestSchema, A extends ResponseSchema> A performCall(String name, Q request, Class<A> answerClass)
			throws Exception {
		// Declared outside the try so the finally block can disconnect whatever connection was
		// opened, on success and failure alike.
		HttpURLConnection urlConnection = null;
		try {
			final Uri.Builder uriBuilder = Uri.parse(mUri).buildUpon();
			// appendEncodedPath adds name without escaping it, so any slashes in it become path
			// segments.
			uriBuilder.appendEncodedPath(name);
			// append params to uri
			for (final Field f : request.getRequestFieldsOfType(RequestParameter.Type.URI)) {
				final String parameterName = request.serializedNameForField(f);
				f.setAccessible(true);
				final Object value;
				try {
					value = f.get(request);
				} catch (final IllegalAccessException e) {
					continue;
				}
				if (TextUtils.isEmpty(parameterName) || value == null) {
					continue;
				}
				CollectionParameter.URIStyle style = CollectionParameter.DEFAULT_URI_STYLE;
				final CollectionParameter annotation = f.getAnnotation(CollectionParameter.class);
				if (annotation != null) {
					style = annotation.URIStyle();
				}
				// Iterables and object arrays count as collections; anything else, primitive
				// arrays included, goes to the single-value branch and is sent via toString.
				Iterable<?> values = null;
				if (value instanceof Iterable<?>) {
					values = (Iterable<?>) value;
				} else if (value instanceof Object[]) {
					values = Arrays.asList((Object[]) value);
				}

				if (values != null) {
					switch (style) {
						// Joins items with commas, e.g. [1, 2, 3] under name ids gives ids=1,2,3
						// before appendQueryParameter encodes it; an empty collection still sends
						// ids with an empty value.
						case CSL:
							StringBuilder csl = new StringBuilder();
							for (Object o : values) {
								csl.append(o.toString());
								csl.append(",");
							}
							// Drops the trailing comma; the length check covers an empty
							// collection, where there is nothing to drop.
							if (csl.length() > 0)
								csl.setLength(csl.length() - 1);
							uriBuilder.appendQueryParameter(parameterName, csl.toString());
							break;
						// Repeats the name with [] once per item, e.g. ids[]=1 and ids[]=2; an
						// empty collection sends no parameter at all.
						case PHP:
							for (Object o : values) {
								uriBuilder.appendQueryParameter(parameterName + "[]", o.toString());
							}
							break;
					}
				} else {
					uriBuilder.appendQueryParameter(parameterName, value.toString());
				}
			}
			final URL url = new URL(uriBuilder.build().toString());
			// The body is the request serialized by the shared Gson, so URI and HEADER fields are
			// absent from it.
			final String outstring = getJson(request);
			Log.d(LOGTAG, "REQUEST[" + name + "](" + url + "): " + outstring);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout((int) READ_TIMEOUT_MILLIS);
			urlConnection.setConnectTimeout((int) CONNECTION_TIMEOUT_MILLIS);
			// Every call is a POST with a JSON body, whatever the method name.
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// append params to header
			for (final Map.Entry<String, Object> entry : request.getRequestParametersOfType(RequestParameter.Type.HEADER)
					.entrySet()) {
				final String key = entry.getKey();
				final String value = entry.getValue().toString();
				if (key == null || value == null) {
					continue;
				}
				urlConnection.setRequestProperty(key, value);
			}
			// All headers must be set before this point, since opening the output stream connects;
			// reading the input stream afterwards waits for the reply.
			final OutputStream outStream = urlConnection.getOutputStream();
			outStream.write(outstring.getBytes(Charset.forName("UTF-8")));
			// An HTTP error status makes getInputStream throw IOException, which the second catch
			// turns into a network Exception.
			final InputStream in = urlConnection.getInputStream();
			if (in != null) {
				final String inputString = convertInputStreamToString(in);
				Log.d(LOGTAG, "RESPONSE[" + name + "]: " + inputString);
				return getSchema(inputString, answerClass);
			} else
				throw new Exception("Input stream is empty", null);
		} catch (Exception e) {
			// Inside this class Exception is the nested type, so errors already raised as it, such
			// as the empty-stream one, are rethrown unchanged.
			Log.e(LOGTAG, "CoreException while performing api call: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (java.lang.Exception e) {
			// Any other failure, such as a timeout, malformed URL or JSON error, is wrapped as a
			// network Exception with the original cause.
			Log.e(LOGTAG, "Exception while performing api call: " + e.getMessage());
			e.printStackTrace();
			throw new Exception("No connection with server", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	public <T extends Schema> String serialize(final T value) {
		// Uses the same Gson as performCall, so non-BODY fields are left out here as well.
		return getJson(value);
	}

	public <T extends Schema> T deserialize(final String value, final Class<T> clazz) {
		// Non-BODY fields are also ignored when reading, and malformed input makes Gson throw its
		// own runtime exception, not the nested Exception.
		return getSchema(value, clazz);
	}

	// ================= Private methods =================

	private String getJson(final Schema src) {
		return mGson.toJson(src);
	}

	private <T> T getSchema(final String json, final Class<T> clazz) {
				return mGson.fromJson(json, clazz);
	}

	// ================= Helpers =================

	private static String convertInputStreamToString(final InputStream in) throws IOException {
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		final StringBuilder stringBuilder = new StringBuilder();
		// readLine drops line breaks, so lines are joined with nothing between them; in JSON, line
		// breaks only act as whitespace between tokens.
		for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
			stringBuilder.append(line);
		}
		return stringBuilder.toString();
	}

	// ================= CoreException =================

	public static class Exception extends CoreException {

		// ================= Constructors =================

		public Exception(final String message, final Throwable cause) {
			// Failures from this class always carry the NETWORK_ERROR type, which Core copies into
			// its own exception.
			super(message, CoreException.Type.NETWORK_ERROR, cause);
		}

	}

}
