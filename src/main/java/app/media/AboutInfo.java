/*
 * Bundles several jobs in one class, chosen by the constructor used and recorded in kind:
 * about-page text and device details read from assets and Build fields, a file-operation dialog
 * with option buttons, and two bitmap subtitle decoders behind Decoder. The untyped fields host,
 * content, items and cache are cast back to whatever that constructor stored, so each method works
 * only on an instance built the matching way. For decoding, kind 4 turns a stream of typed
 * segments into zero or more cues, while any other kind reads one packet of control commands
 * against a palette and plane size parsed from text in the constructor. Both decoders first try to
 * inflate the input and hand exactly one DecodeResult to the consumer per parse call.
 */
package app.media;

import app.core.ByteBuffer2;
import app.core.Consumer;
import app.core.Logger;
import app.core.ReceivedApkRequest;
import app.core.TimeScaler;

import app.dispatch.StatusReporter;

import com.google.common.collect.ImmutableList;

import app.cue.Cue;

import app.overlay.DecodeState;

import app.stream.FrameHeader;

import app.subtitle.DecodeResult;
import app.subtitle.Decoder;
import app.subtitle.ParsedSubtitle;
import app.subtitle.Sink;

import app.ui.AlphaFadeView;
import app.ui.AppHelpers;
import app.ui.BlurUtil;
import app.ui.BlurredBackgroundDrawable;
import app.ui.FileTransferPage;
import app.ui.HelpSheet;
import app.ui.HostActivity;
import app.ui.StorageFiles;
import app.ui.CatalogStore;
import app.ui.TvDialog;

import app.util.StringUtils;

import compat.ViewFields;

import app.vobsub.PaletteState;

import home.quiet.tv.AppManagementActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final public class AboutInfo implements Decoder {

	/**
	 * Kind 3: host must be a Context, because readLicenseText, readReleaseNotes and
	 * buildDeviceInfo cast it back to one.
	 */
	public AboutInfo(Context context, CatalogStore storage, String wallpaperPath) {
		kind = 3;
		host = context;
		content = storage;
		items = wallpaperPath;
		cache = new HashMap();
	}

	/**
	 * Copies the asset into memory in 8 KB chunks, strips the head element (case-insensitive, dot
	 * matching newlines) so its title and styles do not leak into the text, then renders the HTML
	 * to plain text and trims it.
	 */
	public String readLicenseText() throws IOException {
		AssetManager assets = ((Context) host).getAssets();
		try (InputStream input = assets.open("about/license.html");
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int length; (length = input.read(buffer)) != -1;) {
				output.write(buffer, 0, length);
			}
			return android.text.Html.fromHtml(output.toString("UTF-8").replaceAll("(?is)<head>.*?</head>", "")).toString()
					.trim();
		}
	}

	/**
	 * Gathers help topics, license text, release notes and a device summary into one JSON object;
	 * a JSONException from any put is rethrown as IOException, so callers handle a single
	 * exception type.
	 */
	public JSONObject buildDeviceInfo() throws IOException {
		Context context = (Context) host;
		try {
			JSONObject help = new JSONObject();
			// Takes exactly five entries from the parallel HelpSheet title and body arrays, keyed
			// by title.
			for (int index = 0; index < 5; index++) {
				help.put(HelpSheet.topicTitles[index], HelpSheet.topicBodies[index]);
			}
			String model = StatusReporter.textOrDefault(android.os.Build.MODEL, "系统未提供型号");
			String brand = StatusReporter.cleanText(android.os.Build.BRAND);
			// Uses the brand when it is non-empty after cleaning, otherwise falls back to the
			// manufacturer with a different label.
			String brandLabel = brand.isEmpty() ? "制造商  " + StatusReporter.textOrDefault(android.os.Build.MANUFACTURER, "系统未提供")
					: "品牌  " + brand;
			String androidVersion = "Android " + StatusReporter.textOrDefault(android.os.Build.VERSION.RELEASE, "系统未提供")
					+ "  API " + android.os.Build.VERSION.SDK_INT;
			// The SoC description is only requested on API 31 and newer; older systems get a fixed
			// fallback text.
			String cpu = Build.VERSION.SDK_INT >= 31 ? BlurUtil.getSocDescription() : "系统未提供芯片型号";
			String[] supportedAbis = android.os.Build.SUPPORTED_ABIS;
			// A LinkedHashSet drops repeated or blank ABIs but keeps the system's order, e.g.
			// arm64-v8a, armeabi-v7a, arm64-v8a becomes "arm64-v8a  armeabi-v7a".
			LinkedHashSet<String> uniqueAbis = new LinkedHashSet<>();
			if (supportedAbis != null) {
				for (String abi : supportedAbis) {
					String cleanAbi = StatusReporter.cleanText(abi);
					if (!cleanAbi.isEmpty()) {
						uniqueAbis.add(cleanAbi);
					}
				}
			}
			StringBuilder abiText = new StringBuilder();
			for (String abi : uniqueAbis) {
				if (abiText.length() > 0) {
					abiText.append("  ");
				}
				abiText.append(abi);
			}
			String abis = abiText.length() == 0 ? "系统未提供" : abiText.toString();
			String firmware = StatusReporter.textOrDefault(android.os.Build.DISPLAY, "系统未提供固件版本");
			// minSdkVersion is only read on API 24 and newer; earlier systems assume 21.
			int api = Build.VERSION.SDK_INT >= 24 ? context.getApplicationInfo().minSdkVersion
					: Build.VERSION_CODES.LOLLIPOP;
			String compatibility;
			// Three known minimum levels get a friendly label; any other value is shown as its raw
			// API number.
			if (api == 14) {
				compatibility = "安卓4.0及以上";
			} else if (api == 19) {
				compatibility = "安卓4.4";
			} else if (api == 21) {
				compatibility = "安卓5及以上";
			} else {
				compatibility = "最低 API " + api;
			}
			if ("com.coocaa.quiettv".equals(context.getPackageName())) {
				// For one specific package name, API 26 gets its own label and every other level
				// gets a prefix on the label chosen above.
				compatibility = api == Build.VERSION_CODES.O ? "酷开安卓8" : "酷开专用  " + compatibility;
			}
			CatalogStore memory = StatusReporter.readMemory(context);
			JSONObject deviceInfo = new JSONObject()
					.put("model", model)
					.put("brand", brandLabel)
					.put("android", androidVersion)
					.put("cpu", cpu)
					.put("abis", abis)
					.put("firmware", firmware)
					.put("compatibility", compatibility)
					.put("memory", (String) memory.host)
					.put("storage", (String) memory.backing);
			return new JSONObject()
					.put("help", help)
					.put("license", readLicenseText())
					.put("project", "https://repo.example/quiet-tv")
					.put("setupGuide", "https://guide.example/quiet-tv/")
					.put("releaseNotes", readReleaseNotes())
					.put("deviceInfo", deviceInfo);
		} catch (JSONException error) {
			throw new IOException(error);
		}
	}

	/**
	 * Requires the dialog constructor, since cache must be the FileTransferPage and items the
	 * button list; each new button is appended to that list.
	 */
	public AlphaFadeView createOptionButton(Runnable action, String description, boolean selected) {
		HostActivity activity = ((FileTransferPage) cache).activity;
		AlphaFadeView button = activity.createButton(description, action);
		Field viewField = ViewFields.cachedField;
		button.setId(View.generateViewId());
		button.setPadding(activity.toPixels(8.0f), 0, activity.toPixels(8.0f), 0);
		button.setSingleLine(true);
		button.setFocusableInTouchMode(true);
		android.graphics.drawable.StateListDrawable background = new android.graphics.drawable.StateListDrawable();
		// StateListDrawable uses the first state set that matches, so pressed must come before
		// focused and the empty default set must come last.
		background.addState(new int[] { android.R.attr.state_pressed },
				activity.createGradientBackground(9.0f, -1275068417, -1275068417, 0));
		background.addState(new int[] { android.R.attr.state_focused },
				activity.createGradientBackground(9.0f, -1, -1, 0));
		background.addState(new int[] {},
				activity.createGradientBackground(9.0f, -16777216, -16777216, 822083583));
		button.setBackgroundDrawable(background);
		// Same first-match rule for text: disabled is checked first, and the selected flag only
		// changes the default colour.
		int[][] textStates = {
				{ -android.R.attr.state_enabled },
				{ android.R.attr.state_pressed },
				{ android.R.attr.state_focused },
				{}
		};
		int[] textColors = {
				1946157055,
				-436207616,
				-436207616,
				selected ? -1275068417 : -1
		};
		button.setTextColor(new ColorStateList(textStates, textColors));
		((ArrayList<View>) items).add(button);
		return button;
	}

	@Override
	public ParsedSubtitle parseToSubtitle(byte[] data, int offset, int length) {
		return StringUtils.decodeWith(this, data, length);
	}

	@Override
	public void parse(byte[] data, int offset, int length, Sink sink, Consumer consumer) {
		// Long.MIN_VALUE + 1, passed as the start time of every result.
		long timeUnset = -9223372036854775807L;
		// Kind 4 takes the segment decoder; every other kind, including 5, falls to the palette
		// packet decoder.
		switch (kind) {

			default: {
				ByteBuffer2 buffer = (ByteBuffer2) this.host;
				// Limits the view to the caller's slice by setting the limit to offset + length
				// before moving to offset.
				buffer.reset(data, offset + length);
				buffer.setPosition(offset);
				ByteBuffer2 inflated = (ByteBuffer2) this.content;
				PaletteState state = (PaletteState) this.items;
				// The Inflater is created on first use and kept in cache for later calls.
				if (((Inflater) this.cache) == null) {
					this.cache = new Inflater();
				}
				// When inflate reports true, parsing continues on the inflated bytes held in
				// content instead of the raw input.
				if (TimeScaler.inflate(buffer, inflated, (Inflater) this.cache)) {
					buffer.reset(inflated.data, inflated.limit);
				}
				Cue cue = null;
				// Clears the previous packet's colours, bounds and field offsets so nothing
				// carries over when this packet lacks a command.
				state.hasColors = false;
				state.bounds = null;
				state.firstFieldOffset = -1;
				state.secondFieldOffset = -1;
				int available = buffer.bytesLeft();
				// The packet must start with a 16-bit size equal to all bytes left, counting those
				// two; a mismatch or fewer than two bytes yields an empty cue list.
				if (available < 2 || buffer.readUnsignedShort() != available) {
					cue = null;
				} else {
					int[] palette = state.palette;
					// Commands are only read once the constructor found both a palette and a size
					// line.
					if (palette != null && state.hasSize) {
						// Reads a 16-bit value and skips that many bytes minus two, then reads the
						// absolute position at which the command loop stops.
						buffer.skipBytes(buffer.readUnsignedShort() - 2);
						int end = buffer.readUnsignedShort();
						int[] colors = state.colors;
						// Control commands; an unknown or truncated one ends the sequence.
						commands: while (buffer.position < end && buffer.bytesLeft() > 0) {
							// Commands 0 to 2 take no arguments and are only skipped here.
							switch (buffer.readUnsignedByte()) {
								case 0:
								case 1:
								case 2:
									break;
								case 3: {
									if (buffer.bytesLeft() < 2) {
										break commands;
									}
									int high = buffer.readUnsignedByte();
									int low = buffer.readUnsignedByte();
									// Each nibble picks a palette entry: for bytes 0x21 0x43,
									// colors[3] takes entry 2, colors[2] entry 1, colors[1] entry
									// 4 and colors[0] entry 3.
									colors[3] = PaletteState.paletteColor(palette, high >> 4);
									colors[2] = PaletteState.paletteColor(palette, high & 15);
									colors[1] = PaletteState.paletteColor(palette, low >> 4);
									colors[0] = PaletteState.paletteColor(palette, low & 15);
									state.hasColors = true;
									break;
								}
								case 4: {
									// Alpha is only applied once colours exist, since it modifies
									// the four colours set by command 3.
									if (buffer.bytesLeft() < 2 || !state.hasColors) {
										break commands;
									}
									int high = buffer.readUnsignedByte();
									int low = buffer.readUnsignedByte();
									colors[3] = PaletteState.applyAlpha(colors[3], high >> 4);
									colors[2] = PaletteState.applyAlpha(colors[2], high & 15);
									colors[1] = PaletteState.applyAlpha(colors[1], low >> 4);
									colors[0] = PaletteState.applyAlpha(colors[0], low & 15);
									break;
								}
								case 5: {
									if (buffer.bytesLeft() < 6) {
										break commands;
									}
									int b0 = buffer.readUnsignedByte();
									int b1 = buffer.readUnsignedByte();
									int b2 = buffer.readUnsignedByte();
									int b3 = buffer.readUnsignedByte();
									int b4 = buffer.readUnsignedByte();
									int b5 = buffer.readUnsignedByte();
									// Six bytes pack four 12-bit values x1, x2, y1, y2; Rect gets
									// left x1, top y1, right x2 + 1 and bottom y2 + 1, e.g. 0x01
									// 0x23 0x45 gives left 18 and right 838.
									state.bounds = new Rect(b0 << 4 | b1 >> 4, b3 << 4 | b4 >> 4,
											((b1 & 15) << 8 | b2) + 1, ((b4 & 15) << 8 | b5) + 1);
									break;
								}
								case 6:
									if (buffer.bytesLeft() < 4) {
										break commands;
									}
									// Start positions of the two interlaced fields, later used to
									// seek within the same buffer.
									state.firstFieldOffset = buffer.readUnsignedShort();
									state.secondFieldOffset = buffer.readUnsignedShort();
									break;
								default:
									break commands;
							}
						}
					}
					// A cue is built only when every command succeeded and the area is at least 2
					// by 2; otherwise the result carries no cue.
					if (state.palette != null && state.hasSize && state.hasColors && state.bounds != null
							&& state.firstFieldOffset != -1 && state.secondFieldOffset != -1
							&& state.bounds.width() >= 2 && state.bounds.height() >= 2) {
						Rect rect = state.bounds;
						int[] pixels = new int[rect.width() * rect.height()];
						ReceivedApkRequest receivedApkRequest = new ReceivedApkRequest();
						buffer.setPosition(state.firstFieldOffset);
						receivedApkRequest.reset(buffer);
						// The first field is decoded with true and the second with false, both
						// into the same pixel array.
						state.decodeField(receivedApkRequest, true, rect, pixels);
						buffer.setPosition(state.secondFieldOffset);
						receivedApkRequest.reset(buffer);
						state.decodeField(receivedApkRequest, false, rect, pixels);
						Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
						// Position and size are stored as fractions of the plane, e.g. top 240 on
						// a 480-high plane gives 0.5.
						cue = new Cue(null, null, null, bitmap, (float) rect.top / state.planeHeight, 0, 0,
								(float) rect.left / state.planeWidth, 0, Integer.MIN_VALUE, -3.4028235E38f,
								(float) rect.width() / state.planeWidth, (float) rect.height() / state.planeHeight,
								false, -16777216, Integer.MIN_VALUE, 0.0f, 0);
					}
				}
				ImmutableList cues = cue != null ? ImmutableList.of(cue) : ImmutableList.of();
				// Packet results always carry a fixed duration of 5000000 next to the unset start
				// time.
				consumer.accept(new DecodeResult(timeUnset, 5000000L, cues));
				return;
			}
			case 4: {
				ByteBuffer2 buffer = (ByteBuffer2) this.host;
				ByteBuffer2 inflated = (ByteBuffer2) this.content;
				DecodeState state = (DecodeState) this.items;
				buffer.reset(data, offset + length);
				buffer.setPosition(offset);
				if (((Inflater) this.cache) == null) {
					this.cache = new Inflater();
				}
				if (TimeScaler.inflate(buffer, inflated, (Inflater) this.cache)) {
					buffer.reset(inflated.data, inflated.limit);
				}
				// Clears every piece of display state at the start of each call, so a set split
				// across calls cannot be completed.
				state.planeWidth = 0;
				int[] colors = state.colors;
				ByteBuffer2 bitmapData = state.bitmapData;
				state.planeHeight = 0;
				state.bitmapX = 0;
				state.bitmapY = 0;
				state.bitmapWidth = 0;
				state.bitmapHeight = 0;
				bitmapData.resetLimit(0);
				state.colorsSet = false;
				ArrayList<Cue> cueList = new ArrayList<>();
				// Each segment: type byte, 16-bit length, payload.
				while (buffer.bytesLeft() >= 3) {
					int limit = buffer.limit;
					int segmentType = buffer.readUnsignedByte();
					int segmentLength = buffer.readUnsignedShort();
					int segmentEnd = buffer.position + segmentLength;
					Cue cue = null;
					// A segment that claims more bytes than remain moves the position to the
					// limit, which ends the loop.
					if (segmentEnd > limit) {
						buffer.setPosition(limit);
					} else {
						// Type 128 closes a display set: a cue is built from the gathered state
						// when all of it is present, then the state is cleared either way.
						if (segmentType == 128) {
							if (state.planeWidth != 0 && state.planeHeight != 0 && state.bitmapWidth != 0
									&& state.bitmapHeight != 0 && bitmapData.limit != 0
									&& bitmapData.position == bitmapData.limit && state.colorsSet) {
								bitmapData.setPosition(0);
								long pixelTotal = (long) state.bitmapWidth * state.bitmapHeight;
								// A pixel total above Integer.MAX_VALUE - 8 is treated as 0, so no
								// array is allocated and no cue is made.
								int pixelCount = pixelTotal > Integer.MAX_VALUE - 8 ? 0 : (int) pixelTotal;
								int[] pixels = new int[pixelCount];
								int index = 0;
								while (index < pixelCount && bitmapData.bytesLeft() > 0) {
									int colorIndex = bitmapData.readUnsignedByte();
									int nextIndex;
									// A non-zero byte is one pixel of that colour; zero starts an
									// escape whose flags byte encodes a run.
									if (colorIndex != 0) {
										nextIndex = index + 1;
										pixels[index] = colors[colorIndex];
									} else {
										int runFlags = bitmapData.readUnsignedByte();
										// A zero flags byte does not advance the pixel index and
										// is skipped.
										if (runFlags == 0) {
											continue;
										}
										// Bit 6 selects a 14-bit length made from the low 6 bits
										// and the next byte, bit 7 an explicit colour byte instead
										// of colour 0; flags 0xC1 followed by 0x02 0x07 fill 258
										// pixels with colors[7].
										int runLength = (runFlags & 64) == 0 ? runFlags & 63
												: (runFlags & 63) << 8 | bitmapData.readUnsignedByte();
										int runColor = (runFlags & 128) == 0 ? colors[0] : colors[bitmapData.readUnsignedByte()];
										// The run is clipped to the array end so a long run cannot
										// overflow it.
										nextIndex = Math.min(runLength + index, pixelCount);
										Arrays.fill(pixels, index, nextIndex, runColor);
									}
									index = nextIndex;
								}
								if (pixelCount == 0) {
									state.colorsSet = false;
								} else {
								Bitmap bitmap = Bitmap.createBitmap(pixels, state.bitmapWidth, state.bitmapHeight,
										Bitmap.Config.ARGB_8888);
								float bitmapX = state.bitmapX;
								float planeWidth = state.planeWidth;
								float bitmapY = state.bitmapY;
								float planeHeight = state.planeHeight;
								cue = new Cue(null, null, null, bitmap, bitmapY / planeHeight, 0, 0, bitmapX / planeWidth, 0,
										Integer.MIN_VALUE, -3.4028235E38f, state.bitmapWidth / planeWidth,
										state.bitmapHeight / planeHeight, false, -16777216, Integer.MIN_VALUE, 0.0f, 0);
								}
							}
							state.planeWidth = 0;
							state.planeHeight = 0;
							state.bitmapX = 0;
							state.bitmapY = 0;
							state.bitmapWidth = 0;
							state.bitmapHeight = 0;
							bitmapData.resetLimit(0);
							state.colorsSet = false;
						} else {
							switch (segmentType) {
								case 20: {
									// The payload is a 2-byte header plus 5-byte entries, so its
									// length mod 5 must be 2; a 12-byte segment holds 2 entries.
									if (segmentLength % 5 != 2) {
										break;
									}
									buffer.skipBytes(2);
									// Colours not listed in this segment become fully transparent
									// zero.
									Arrays.fill(colors, 0);
									int entryCount = segmentLength / 5;
									for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
										int entry = buffer.readUnsignedByte();
										int luma = buffer.readUnsignedByte();
										int cr = buffer.readUnsignedByte();
										int cb = buffer.readUnsignedByte();
										int alpha = buffer.readUnsignedByte();
										// Out-of-range entry indices are skipped, but their five
										// bytes have already been consumed.
										if (entry >= colors.length) {
											continue;
										}
										double luminance = luma;
										double crOffset = cr - 128;
										double cbOffset = cb - 128;
										// Converts Y, Cr and Cb to RGB with the usual full-range
										// coefficients, clamping each channel to 0 to 255 and
										// using the entry's alpha byte as the top byte.
										colors[entry] = alpha << 24
												| TimeScaler.clamp((int) (1.402 * crOffset + luminance), 0, 255) << 16
												| TimeScaler.clamp((int) (luminance - 0.34414 * cbOffset - crOffset * 0.71414), 0, 255) << 8
												| TimeScaler.clamp((int) (cbOffset * 1.772 + luminance), 0, 255);
									}
									state.colorsSet = true;
									break;
								}
								case 21: {
									if (segmentLength < 4) {
										break;
									}
									// Skips three bytes; bit 7 of the next byte marks the first
									// fragment of a bitmap.
									buffer.skipBytes(3);
									boolean firstFragment = (buffer.readUnsignedByte() & 128) != 0;
									int remaining = segmentLength - 4;
									if (firstFragment) {
										if (remaining < 7) {
											break;
										}
										// In the first fragment, a 24-bit total counts the 4 bytes
										// of width and height too, so the data buffer is sized to
										// total - 4 and the payload left is segmentLength - 11.
										int totalLength = buffer.readUnsignedInt24();
										if (totalLength < 4) {
											break;
										}
										state.bitmapWidth = buffer.readUnsignedShort();
										state.bitmapHeight = buffer.readUnsignedShort();
										bitmapData.resetLimit(totalLength - 4);
										remaining = segmentLength - 11;
									}
									int position = bitmapData.position;
									int dataLimit = bitmapData.limit;
									if (position < dataLimit && remaining > 0) {
										// Copies no more than the space left in bitmapData, e.g.
										// 89 payload bytes into a 50-byte gap copy 50.
										int count = Math.min(remaining, dataLimit - position);
										buffer.readBytes(bitmapData.data, position, count);
										bitmapData.setPosition(position + count);
									}
									break;
								}
								case 22:
									// Needs 19 bytes: plane width and height, 11 skipped bytes,
									// then the bitmap's x and y.
									if (segmentLength < 19) {
										break;
									}
									state.planeWidth = buffer.readUnsignedShort();
									state.planeHeight = buffer.readUnsignedShort();
									buffer.skipBytes(11);
									state.bitmapX = buffer.readUnsignedShort();
									state.bitmapY = buffer.readUnsignedShort();
									break;
								default:
									break;
							}
						}
						// Jumps to the segment end, so bytes a handler did not read are skipped.
						buffer.setPosition(segmentEnd);
					}
					if (cue != null) {
						cueList.add(cue);
					}
				}
				consumer.accept(new DecodeResult(timeUnset, timeUnset, cueList));
				return;
			}
		}
	}

	/**
	 * Reads the release-notes asset in 4 KB chunks as UTF-8 and puts a fixed version header line
	 * above the trimmed text.
	 */
	public String readReleaseNotes() throws IOException {
		AssetManager assets = ((Context) host).getAssets();
		try (InputStream input = assets.open("phone-settings/release-notes.txt");
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			for (int length; (length = input.read(buffer)) != -1;) {
				output.write(buffer, 0, length);
			}
			return "QuietTV 2.0.6  构建 10103\n\n" + output.toString("UTF-8").trim();
		}
	}

	@Override
	public final void reset() {
		// Nothing is cleared here because each parse call resets its decode state itself.
		switch (kind) {
		case 4:
			break;
		default:
			break;
		}
	}

	/**
	 * Kind 4: host is the input view, content receives inflated bytes, and items holds the display
	 * state reused across segments.
	 */
	public AboutInfo() {
		kind = 4;
		host = new ByteBuffer2();
		content = new ByteBuffer2();
		items = new DecodeState();
	}

	/**
	 * Kind 5: the first list element is UTF-8 text whose palette and size lines set up the state
	 * used by the default parse branch.
	 */
	public AboutInfo(List list) {
		kind = 5;
		this.host = new ByteBuffer2();
		this.content = new ByteBuffer2();
		this.items = new PaletteState();
		String text = new String((byte[]) list.get(0), StandardCharsets.UTF_8);
		String defaultText = TimeScaler.DEFAULT_STRING;
		for (String line : text.trim().split("\\r?\\n", -1)) {
			if (line.startsWith("palette: ")) {
				// Entries are comma-separated hex values; the array length follows the entry
				// count, including empty entries.
				String[] entries = line.substring(9).split(",", -1);
				((PaletteState) this.items).palette = new int[entries.length];
				for (int i = 0; i < entries.length; i++) {
					int[] palette = ((PaletteState) this.items).palette;
					String entry = entries[i].trim();
					int color = 0;
					try {
						color = Integer.parseInt(entry, 16);
					} catch (RuntimeException e) {
						// An unreadable entry stays 0.
					}
					palette[i] = color;
				}
			} else if (line.startsWith("size: ")) {
				// Expects WIDTHxHEIGHT such as 720x480; any other shape is ignored, and a number
				// that fails to parse leaves hasSize unchanged and logs a warning.
				String[] dimensions = line.substring(6).trim().split("x", -1);
				if (dimensions.length == 2) {
					try {
						((PaletteState) this.items).planeWidth = Integer.parseInt(dimensions[0]);
						((PaletteState) this.items).planeHeight = Integer.parseInt(dimensions[1]);
						((PaletteState) this.items).hasSize = true;
					} catch (RuntimeException e) {
						Logger.warn("VobsubParser", "Parsing IDX failed", e);
					}
				}
			}
		}
	}

	/**
	 * Set once by the constructor: 0 log list with three slots, 1 frame flags, 2 file dialog, 3
	 * about info, 4 segment decoder, 5 palette decoder.
	 */
	final public int kind;

	final public Object host;

	final public Object content;

	final public Object items;

	/**
	 * The only mutable slot; in the decoders it holds the Inflater created on first parse.
	 */
	public Object cache;

	/**
	 * Kind 2: host is the dialog, content its root column, items the list that createOptionButton
	 * fills, and cache the owning page.
	 */
	public AboutInfo(FileTransferPage fileBrowser, String path, long fileSize) {
		kind = 2;
		cache = fileBrowser;
		AppManagementActivity activity = fileBrowser.activity;
		this.host = new TvDialog(activity);
		this.content = activity.createColumn();
		this.items = new ArrayList();
		((android.app.Dialog) this.host).requestWindowFeature(1);
		((LinearLayout) this.content).setPadding(activity.toPixels(24.0f), activity.toPixels(20.0f), activity.toPixels(24.0f), activity.toPixels(22.0f));
		BlurredBackgroundDrawable blurredBackgroundDrawable = new BlurredBackgroundDrawable(activity,
				(LinearLayout) this.content);
		((LinearLayout) this.content).setBackgroundDrawable(blurredBackgroundDrawable);
		blurredBackgroundDrawable.refresh(null, false);
		((LinearLayout) this.content).addView(activity.createTextView("文件操作", 20),
				new LinearLayout.LayoutParams(-1, -2));
		activity.addSpacer((LinearLayout) this.content, 16);
		LinearLayout row = activity.createRow();
		row.setGravity(16);
		((LinearLayout) this.content).addView(row, new LinearLayout.LayoutParams(-1, -2));
		ImageView imageView = new ImageView(activity);
		imageView.setImageDrawable(activity
				.getDrawable(AppHelpers.isApkFile(path) ? 2131099693
						: (AppHelpers.isImageFile(path) ? 2131099696
								: 2131099694)));
		row.addView(imageView, new LinearLayout.LayoutParams(activity.toPixels(34.0f), activity.toPixels(42.0f)));
		LinearLayout column = activity.createColumn();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
		layoutParams.leftMargin = activity.toPixels(14.0f);
		row.addView(column, layoutParams);
		TextView pathView = activity.createTextView(path, 13);
		pathView.setSingleLine(true);
		pathView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		pathView.setContentDescription(path);
		column.addView(pathView, new LinearLayout.LayoutParams(-1, -2));
		activity.addSpacer(column, 5);
		// Shows a type label (APK, image, video, else file) followed by the formatted size.
		column.addView(activity.createDimmedText((AppHelpers.isApkFile(path) ? "应用安装包"
				: (AppHelpers.isImageFile(path) ? "图片" : (AppHelpers.isVideoFile(path) ? "视频" : "文件")))
				+ "  " + StorageFiles.formatSize(fileSize), 11));
		activity.addSpacer((LinearLayout) this.content, 22);
		((android.app.Dialog) this.host).setContentView((LinearLayout) this.content);
		android.view.Window window = ((android.app.Dialog) this.host).getWindow();
		// A transparent window background lets the blurred column drawable show; flag 2 is
		// FLAG_DIM_BEHIND, with the amount set next.
		window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
		window.addFlags(2);
		window.setDimAmount(0.20784314f);
	}

	private final void releaseHostA() {
	}

	private final void releaseHostB() {
	}

	public AboutInfo(FrameHeader frameHeader, boolean[] flags) {
		kind = 1;
		this.host = frameHeader;
		this.content = flags;
		int count = frameHeader.count;
		// Both boolean arrays take their length from the frame header's count.
		this.items = new boolean[count];
		this.cache = new boolean[count];
	}

	/**
	 * A null list becomes an empty ImmutableList.
	 */
	public AboutInfo(ImmutableList immutableList, Slot flagSet, Slot flagSet2, Slot flagSet3) {
		kind = 0;
		ImmutableList logs;
		if (immutableList != null) {
			logs = ImmutableList.copyOf(immutableList);
		} else {
			logs = ImmutableList.of();
		}

		this.host = logs;
		this.content = flagSet;
		this.items = flagSet2;
		this.cache = flagSet3;
	}
}
