/*
 * Bundles several unrelated roles into one class: each constructor fixes `kind` and gives its own
 * meaning to the shared fields programId, payload and source. The roles are a compiled GL shader
 * program with cached uniform locations, two media seekers (a 188-byte transport-packet scan and a
 * two-byte-marker frame search), wallpaper-transition callbacks bound to a transition id, an
 * immutable-map builder fed by put() and finished by build(), a floor lookup over a SparseArray,
 * and a string splitter. seekToTime and resetBuffer branch on `kind`; every other method assumes
 * the fields were filled by the matching constructor, so calling it on an object built for another
 * role fails its casts.
 */
package app.io;

import app.collect.Capacity;
import app.collect.DuplicateEntry;
import app.collect.Flow;
import app.collect.HashUtil;
import app.collect.ImmutableMap;

import com.google.common.base.CharMatcher;
import app.text.SplitIterator;
import app.text.Strategy;

import app.util.PackageNames;

import app.core.ByteReader;
import app.core.TimeScaler;
import app.core.TimestampAdjuster;

import app.extractor.ExtractorInput2;
import app.extractor.PacketParser;
import app.extractor.SearchResult;
import app.extractor.SeekHandler;
import app.extractor.SeekResult;
import app.extractor.TsInfo;

import app.dispatch.NoOpCallback;

import app.ui.DailyWallpaperTask;
import app.ui.DesktopSettings;
import app.ui.ImageLoadCallback;
import app.ui.PanelController;
import app.ui.SettingsRouter;
import app.ui.WallpaperCatalog;
import app.ui.WallpaperScreen;
import app.ui.WallpaperStore;
import app.ui.WeatherGpuResources;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.SparseArray;

import java.util.Objects;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class ShaderProgramTask implements SeekHandler, PanelController {
    /**
     * Role selector set once per constructor; seekToTime runs the packet scan only for 0 and
     * resetBuffer appends fill bytes only for 0.
     */
    public final int kind;

    /**
     * Holds the GL program id, stream pid, frame marker, transition id, entry count, lookup cursor
     * or mode, depending on the constructor.
     */
    public int programId;

    /**
     * Per-role data: uniform cache, timestamp adjuster, stream info, wallpaper key, entry array,
     * SparseArray, matcher or item list.
     */
    public Object payload;

    /**
     * Per-role collaborator or scratch object: GPU resources, screen, byte buffer, search result,
     * recorded duplicate, callback or cancel check.
     */
    public Object source;

    /**
     * Reads both shader sources as UTF-8, compiles them and links them into one program with
     * attribute 0 bound to "position"; the binding must precede linking to take effect.
     */
    public ShaderProgramTask(WeatherGpuResources resources, String vertexAsset, String fragmentAsset) throws IOException {
        this.kind = 7;
        this.source = resources;
        this.payload = new HashMap();
        Charset charset = StandardCharsets.UTF_8;
        int vertex = WeatherGpuResources.compileShader(new String(resources.readAsset(vertexAsset), charset), 35633);
        int fragment = WeatherGpuResources.compileShader(new String(resources.readAsset(fragmentAsset), charset), 35632);
        int program = GLES20.glCreateProgram();
        this.programId = program;
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glBindAttribLocation(program, 0, "position");
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        // The queried program status is read into link[0]; zero there means linking failed.
        GLES20.glGetProgramiv(program, 35714, link, 0);
        // After linking, the shaders are flagged for deletion; GL frees them once the program no
        // longer references them.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (link[0] == 0) {
            // The info log is read before the program is deleted, since it cannot be read
            // afterwards; the exception carries that log.
            String error = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException(error);
        }
        ((LinkedHashSet) resources.form).add(program);
    }

    private void reset() {
    }

    /**
     * Kind 0 answers from one buffered window of transport packets; every other kind brackets the
     * target between two searchPacket results.
     */
    @Override
    public SeekResult seekToTime(ExtractorInput2 input, long timeUs) throws IOException {
        switch (this.kind) {
            case 0:
                long inputPosition = input.getPosition();
                // The window is at most 112800 bytes, which is 600 packets of 188 bytes, or
                // whatever remains of the input if that is less.
                int bytesToSearch = (int) Math.min((long) 112800, input.getLength() - inputPosition);
                ByteReader buffer = (ByteReader) this.source;
                buffer.ensureCapacity(bytesToSearch);
                input.readFully(buffer.data, 0, bytesToSearch);
                byte[] data = buffer.data;
                int endOfPacketPosition = buffer.limit;
                long lastPacketEnd = -1L;
                long lastPacketPosition = -1L;
                // This sentinel marks "no timestamp yet" here and is also what readTimestamp
                // returns for packets without one.
                long lastPacketPts = -9223372036854775807L;
                // Each pass handles one 188-byte packet; a tail shorter than that is never
                // scanned.
                while (buffer.bytesLeft() >= 188) {
                    int syncBytePosition = buffer.position;
                    // 71 is the transport stream sync byte
                    while (syncBytePosition < endOfPacketPosition && data[syncBytePosition] != 71) {
                        syncBytePosition++;
                    }
                    int packetEnd = syncBytePosition + 188;
                    // Reached when no sync byte remains or the packet would run past the read
                    // data; the scan ends there.
                    if (packetEnd > endOfPacketPosition) {
                        break;
                    }
                    long pts = PackageNames.readTimestamp(buffer, syncBytePosition, this.programId);
                    if (pts != -9223372036854775807L) {
                        long ptsTime = ((TimestampAdjuster) this.payload).adjustAbsolute(pts);
                        // Overshoot: if no earlier timestamp was seen, the result carries this
                        // time and the window start, otherwise the position of the last packet at
                        // or before the target.
                        if (ptsTime > timeUs) {
                            if (lastPacketPts == -9223372036854775807L) {
                                return new SeekResult(-1, ptsTime, inputPosition);
                            }
                            return new SeekResult(0, -9223372036854775807L, lastPacketPosition + inputPosition);
                        }
                        // Within 100000 before the target is close enough, e.g. target 1000000 and
                        // ptsTime 950000 gives 1050000 > 1000000, so this packet's position is
                        // returned.
                        if (100000 + ptsTime > timeUs) {
                            return new SeekResult(0, -9223372036854775807L, syncBytePosition + inputPosition);
                        }
                        lastPacketPosition = syncBytePosition;
                        lastPacketPts = ptsTime;
                    }
                    buffer.setPosition(packetEnd);
                    lastPacketEnd = packetEnd;
                }
                // Every timestamp was earlier than the target: report the last one and the
                // position just past its window's last whole packet; with no timestamps at all the
                // result is NONE.
                return lastPacketPts != -9223372036854775807L ? new SeekResult(-2, lastPacketPts, inputPosition + lastPacketEnd) : SeekResult.NONE;
            default:
                long inputPosition2 = input.getPosition();
                long startPosition = searchPacket(input);
                long startLimit = input.getPeekPosition();
                TsInfo endLimit = (TsInfo) this.payload;
                // Moves on at least 6 bytes, or skipSize if larger, before looking for the
                // following frame.
                input.skip(Math.max(6, endLimit.skipSize));
                long endPosition = searchPacket(input);
                long endLimit2 = input.getPeekPosition();
                // Target inside [startPosition, endPosition): seek to where the first search left
                // its peek position; at or after the end, report the second frame; before both,
                // report the first frame with the original input position.
                if (startPosition <= timeUs && endPosition > timeUs) {
                    return new SeekResult(0, -9223372036854775807L, startLimit);
                }
                if (endPosition <= timeUs) {
                    return new SeekResult(-2, endPosition, endLimit2);
                }
                return new SeekResult(-1, startPosition, inputPosition2);
        }
    }

    /**
     * Ignores callbacks for a superseded transition or a screen that is inactive or released;
     * otherwise shows the cover and then either applies a pending video wallpaper or refreshes the
     * picker.
     */
    @Override
    public void hide() {
        String key = (String) this.payload;
        int transitionId = this.programId;
        WallpaperScreen wallpaperScreen = (WallpaperScreen) this.source;
        if (transitionId == wallpaperScreen.transitionId && wallpaperScreen.active && !wallpaperScreen.released) {
            wallpaperScreen.reportStatus();
            DesktopSettings desktopSettings = wallpaperScreen.controls;
            if (desktopSettings != null) {
                if (!desktopSettings.screensaverFocused) {
                    // Status text is cleared only when the screensaver controls do not have focus.
                    desktopSettings.setStatusText("");
                }
            }
            // Hides the ambient view and shows the shade view before blur is reapplied and the
            // cover revealed.
            wallpaperScreen.ambientView.setVisibility(4);
            wallpaperScreen.shadeView.setVisibility(0);
            wallpaperScreen.applyBlurConfig();
            wallpaperScreen.revealCover(transitionId);
            // A snapshot is captured only for keys starting with "user-" whose poster file does
            // not exist yet.
            if (key.startsWith("user-") && !wallpaperScreen.settings.posterFile(key).isFile()) {
                wallpaperScreen.blurLayer.captureSnapshot(new ImageLoadCallback(wallpaperScreen, transitionId, key));
            }
            if (wallpaperScreen.applyWhenReady) {
                // The flag is cleared before applying so the pending apply runs once.
                wallpaperScreen.applyWhenReady = false;
                wallpaperScreen.applyVideoWallpaper(key);
            } else if (wallpaperScreen.picker != null) {
                wallpaperScreen.updatePickerUi();
            }
        }
    }

    /**
     * Stale transitions are dropped; the catalog copy and revision are taken now so the posted
     * task sees the state at this moment.
     */
    @Override
    public void setVisibility(int visibility) {
        int transitionId = this.programId;
        WallpaperScreen wallpaperScreen = (WallpaperScreen) this.source;
        if (transitionId != wallpaperScreen.transitionId) {
            return;
        }
        String key = (String) this.payload;
        WallpaperStore wallpaperStore = wallpaperScreen.settings;
        WallpaperCatalog catalog = wallpaperStore.copyCatalog();
        long revision = wallpaperStore.getRevision();
        // Recording requires an active, non-screensaver, non-transitioning screen with no picker
        // open, and the key either being the current catalog entry or rotation having a positive
        // apply slot.
        boolean record = wallpaperScreen.active && !wallpaperScreen.screensaverMode && !wallpaperScreen.transitioning && wallpaperScreen.picker == null && (key.equals(catalog.current) || (catalog.rotating && wallpaperScreen.applySlot > 0));
        // Cancels any pending rotation so it cannot race with the transition started below.
        wallpaperScreen.handler.removeCallbacks(wallpaperScreen.rotationTask);
        wallpaperScreen.liveKey = key;
        wallpaperScreen.highlightState = visibility;
        if (record) {
            wallpaperScreen.failedKeys.add(key);
        }
        wallpaperScreen.runTransition(new DailyWallpaperTask(wallpaperScreen, record, revision, key, visibility));
    }

    @Override
    public void postAction(Runnable render) {
        int transitionId = this.programId;
        WallpaperScreen wallpaperScreen = (WallpaperScreen) this.source;
        if (transitionId == wallpaperScreen.transitionId && wallpaperScreen.active && !wallpaperScreen.released) {
            wallpaperScreen.dimLayer.cancelAnimation();
            wallpaperScreen.waitForFrame(render, true);
            wallpaperScreen.logPhase("wake_cover");
        }
    }

    /**
     * Builds the map from the first programId key/value pairs, hashing keys into an
     * open-addressing table of bytes, shorts or ints by table size; a duplicate key leaves its
     * last value in place but makes the method throw.
     */
    public ImmutableMap build() {
        DuplicateEntry duplicateEntry = (DuplicateEntry) this.source;
        // A duplicate recorded by an earlier build makes every later build fail at once.
        if (duplicateEntry != null) {
            throw duplicateEntry.newException();
        }
        int size = this.programId;
        Object[] entries = (Object[]) this.payload;
        ImmutableMap map;
        if (size == 0) {
            map = ImmutableMap.EMPTY;
        } else {
            // holds a recorded duplicate while hashing, then the finished hash table
            Object table = null;
            if (size == 1) {
                Objects.requireNonNull(entries[0]);
                Objects.requireNonNull(entries[1]);
                map = new ImmutableMap(null, entries, 1);
            } else {
                // Checks the count against the number of pairs the array can hold, entries.length
                // / 2.
                PackageNames.checkSize(size, entries.length >> 1);
                int tableSize = HashUtil.tableSize(size);
                if (size == 1) {
                    Objects.requireNonNull(entries[0]);
                    Objects.requireNonNull(entries[1]);
                } else {
                    int mask = tableSize - 1;
                    // Up to 128 slots the stored pair indices fit in a byte, above 32768 they need
                    // ints, and shorts cover the range between.
                    if (tableSize <= 128) {
                        byte[] byteTable = new byte[tableSize];
                        // Filling with -1 marks slots empty; read back through & 0xff it is 255,
                        // which is the empty test below.
                        Arrays.fill(byteTable, (byte) -1);
                        int entry = 0;
                        int outEntry = 0;
                        while (entry < size) {
                            int inIndex = entry * 2;
                            int outIndex = outEntry * 2;
                            Object key = entries[inIndex];
                            Objects.requireNonNull(key);
                            Object value = entries[inIndex ^ 1];
                            Objects.requireNonNull(value);
                            // The spread hash is masked to the power-of-two table size on every
                            // probe, so incrementing the bucket wraps around.
                            int bucket = Flow.spread(key.hashCode());
                            while (true) {
                                bucket &= mask;
                                // Slots store the even array index of a key; its value sits at
                                // index ^ 1, i.e. the next element.
                                int keyIndex = byteTable[bucket] & 0xff;
                                if (keyIndex == 255) {
                                    byteTable[bucket] = (byte) outIndex;
                                    // Once a duplicate has been skipped, later pairs are moved
                                    // down so the kept pairs stay contiguous; e.g. keys a,b,a then
                                    // c puts c at pair 2.
                                    if (outEntry < entry) {
                                        entries[outIndex] = key;
                                        entries[outIndex ^ 1] = value;
                                    }
                                    outEntry++;
                                } else {
                                    // Linear probing: a different key in the slot moves the search
                                    // to the next bucket.
                                    if (!key.equals(entries[keyIndex])) {
                                        bucket++;
                                        continue;
                                    }
                                    int valueIndex = keyIndex ^ 1;
                                    Object previous = entries[valueIndex];
                                    Objects.requireNonNull(previous);
                                    // The repeated key keeps its first position but takes the
                                    // newer value, and the duplicate is remembered for the
                                    // exception.
                                    table = new DuplicateEntry(key, value, previous);
                                    entries[valueIndex] = value;
                                }
                                entry++;
                                break;
                            }
                        }
                        // With no duplicates the bare table is kept; otherwise the table, the kept
                        // count and the duplicate travel together in an array.
                        if (outEntry == size) {
                            table = byteTable;
                        } else {
                            table = new Object[]{byteTable, outEntry, table};
                        }
                    } else if (tableSize > 32768) {
                        int[] intTable = new int[tableSize];
                        Arrays.fill(intTable, -1);
                        int entry = 0;
                        int outEntry = 0;
                        while (entry < size) {
                            int inIndex = entry * 2;
                            int outIndex = outEntry * 2;
                            Object key = entries[inIndex];
                            Objects.requireNonNull(key);
                            Object value = entries[inIndex ^ 1];
                            Objects.requireNonNull(value);
                            int bucket = Flow.spread(key.hashCode());
                            while (true) {
                                bucket &= mask;
                                int keyIndex = intTable[bucket];
                                if (keyIndex == -1) {
                                    intTable[bucket] = outIndex;
                                    if (outEntry < entry) {
                                        entries[outIndex] = key;
                                        entries[outIndex ^ 1] = value;
                                    }
                                    outEntry++;
                                } else {
                                    if (!key.equals(entries[keyIndex])) {
                                        bucket++;
                                        continue;
                                    }
                                    int valueIndex = keyIndex ^ 1;
                                    Object previous = entries[valueIndex];
                                    Objects.requireNonNull(previous);
                                    table = new DuplicateEntry(key, value, previous);
                                    entries[valueIndex] = value;
                                }
                                entry++;
                                break;
                            }
                        }
                        if (outEntry == size) {
                            table = intTable;
                        } else {
                            table = new Object[]{intTable, outEntry, table};
                        }
                    } else {
                        short[] shortTable = new short[tableSize];
                        Arrays.fill(shortTable, (short) -1);
                        int entry = 0;
                        int outEntry = 0;
                        while (entry < size) {
                            int inIndex = entry * 2;
                            int outIndex = outEntry * 2;
                            Object key = entries[inIndex];
                            Objects.requireNonNull(key);
                            Object value = entries[inIndex ^ 1];
                            Objects.requireNonNull(value);
                            int bucket = Flow.spread(key.hashCode());
                            while (true) {
                                bucket &= mask;
                                int keyIndex = shortTable[bucket] & 0xffff;
                                if (keyIndex == 65535) {
                                    shortTable[bucket] = (short) outIndex;
                                    if (outEntry < entry) {
                                        entries[outIndex] = key;
                                        entries[outIndex ^ 1] = value;
                                    }
                                    outEntry++;
                                } else {
                                    if (!key.equals(entries[keyIndex])) {
                                        bucket++;
                                        continue;
                                    }
                                    int valueIndex = keyIndex ^ 1;
                                    Object previous = entries[valueIndex];
                                    Objects.requireNonNull(previous);
                                    table = new DuplicateEntry(key, value, previous);
                                    entries[valueIndex] = value;
                                }
                                entry++;
                                break;
                            }
                        }
                        if (outEntry != size) {
                            table = new Object[]{shortTable, outEntry, table};
                        } else {
                            table = shortTable;
                        }
                    }
                }
                // duplicates were dropped: keep the table, shrink the entries and remember the duplicate
                if (table instanceof Object[]) {
                    Object[] result = (Object[]) table;
                    this.source = (DuplicateEntry) result[2];
                    table = result[0];
                    size = (Integer) result[1];
                    entries = Arrays.copyOf(entries, size * 2);
                }
                map = new ImmutableMap(table, entries, size);
            }
        }
        // Any duplicate found while hashing is raised here, after the map was built, so none of
        // these maps is returned.
        duplicateEntry = (DuplicateEntry) this.source;
        if (duplicateEntry != null) {
            throw duplicateEntry.newException();
        }
        return map;
    }

    /**
     * Sends one to four floats as a float, vec2, vec3 or vec4 uniform; any other count throws
     * after the location has already been cached.
     */
    public void setUniformFloats(String name, float... values) {
        int uniformLocation = getUniformLocation(name);
        int length = values.length;
        if (length == 1) {
            GLES20.glUniform1f(uniformLocation, values[0]);
            return;
        }
        if (length == 2) {
            GLES20.glUniform2fv(uniformLocation, 1, values, 0);
        } else if (length == 3) {
            GLES20.glUniform3fv(uniformLocation, 1, values, 0);
        } else {
            if (length != 4) {
                throw new IllegalArgumentException();
            }
            GLES20.glUniform4fv(uniformLocation, 1, values, 0);
        }
    }

    @Override
    public void resetBuffer() {
        // Only the transport-packet role appends the fill bytes to its buffer; other kinds do
        // nothing.
        switch (this.kind) {
            case 0:
                ByteReader buffer = (ByteReader) this.source;
                byte[] fill = TimeScaler.FILL;
                buffer.getClass();
                buffer.append(fill, fill.length);
                break;
        }
    }

    /**
     * Scans byte by byte for a big-endian two-byte marker equal to programId and lets PacketParser
     * judge the 16-byte header starting there; on a failed check it advances one byte and retries.
     */
    public long searchPacket(ExtractorInput2 input) throws IOException {
        SearchResult searchResult = (SearchResult) this.source;
        TsInfo info = (TsInfo) this.payload;
        // The search stops once 6 or fewer bytes lie beyond the peek position.
        while (input.getPeekPosition() < input.getLength() - 6L) {
            int marker = this.programId;
            long peekPosition = input.getPeekPosition();
            byte[] markerBytes = new byte[2];
            boolean found = false;
            input.readFully(markerBytes, 0, 2);
            if (((markerBytes[0] & 0xff) << 8 | markerBytes[1] & 0xff) == marker) {
                ByteReader header = new ByteReader(16);
                System.arraycopy(markerBytes, 0, header.data, 0, 2);
                byte[] headerData = header.data;
                int totalPeeked = 0;
                int peeked;
                // Peeks until 14 more bytes are read or the input ends; a short read is kept by
                // setting the header limit to the bytes peeked.
                for (; totalPeeked < 14; totalPeeked += peeked) {
                    peeked = input.peek(headerData, 2 + totalPeeked, 14 - totalPeeked);
                    if (peeked == -1) {
                        break;
                    }
                }
                header.setLimit(totalPeeked);
                input.resetPeekPosition();
                input.skip((int) (peekPosition - input.getPosition()));
                found = PacketParser.checkFrameHeader(header, info, marker, searchResult);
            } else {
                input.resetPeekPosition();
                input.skip((int) (peekPosition - input.getPosition()));
            }
            if (found) {
                break;
            }
            input.skip(1);
        }
        // Ran out of input: skips to the end and answers with the stream's end position instead of
        // a found frame.
        if (input.getPeekPosition() >= input.getLength() - 6L) {
            input.skip((int) (input.getLength() - input.getPeekPosition()));
            return info.endPosition;
        }
        // Returns the position held in the SearchResult that was passed to the header check.
        return searchResult.position;
    }

    /**
     * Returns the value for the largest key not above soughtFrameNum, or the first value if all
     * keys are larger, moving a persistent cursor so sequential lookups walk only a few steps.
     */
    public Object valueAtKey(int soughtFrameNum) {
        SparseArray sparseArray = (SparseArray) this.payload;
        // The constructor starts the cursor at -1; it becomes 0 on first use.
        if (this.programId == -1) {
            this.programId = 0;
        }
        while (this.programId > 0 && soughtFrameNum < sparseArray.keyAt(this.programId)) {
            this.programId--;
        }
        // For keys 0, 10, 20 and sought 15 starting at index 0, the cursor stops at index 1 and
        // the value for key 10 is returned.
        while (this.programId < sparseArray.size() - 1 && soughtFrameNum >= sparseArray.keyAt(this.programId + 1)) {
            this.programId++;
        }
        return sparseArray.valueAt(this.programId);
    }

    /**
     * Maps mode 2 to 2048 and 3 to 512; every other mode gives 0.
     */
    public int getBufferSize() {
        switch (this.programId) {
            case 2:
                return 2048;
            case 3:
                return 512;
            default:
                return 0;
        }
    }

    public void setUniformInt(String name, int value) {
        int uniformLocation = getUniformLocation(name);
        GLES20.glUniform1i(uniformLocation, value);
    }

    /**
     * Appends a pair at slot programId, growing the array first when needed; a null key or value
     * throws without changing the count.
     */
    public void put(Object key, Object value) {
        int required = (this.programId + 1) * 2;
        Object[] entries = (Object[]) this.payload;
        if (required > entries.length) {
            this.payload = Arrays.copyOf(entries, Capacity.grow(entries.length, required));
        }
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value != null) {
            Object[] grown = (Object[]) this.payload;
            int count = this.programId;
            int index = count * 2;
            grown[index] = key;
            grown[index + 1] = value;
            this.programId = count + 1;
            return;
        }
        throw new NullPointerException("null value in entry: " + key + "=null");
    }

    /**
     * Splits with the strategy taken from the CancelCheck source and returns the pieces as an
     * unmodifiable list; getClass() makes a null input throw at once.
     */
    public List split(CharSequence toSplit) {
        toSplit.getClass();
        Strategy strategy = (Strategy) ((CancelCheck) this.source).strategy;
        SplitIterator spliterator = new SplitIterator(this, toSplit, strategy);
        ArrayList parts = new ArrayList();
        while (spliterator.hasNext()) {
            String part = (String) spliterator.next();
            parts.add(part);
        }
        return Collections.unmodifiableList(parts);
    }

    /**
     * Caches each name's location in the payload map, so GL is asked once per name, including
     * names GL reports as -1.
     */
    public int getUniformLocation(String name) {
        HashMap map = (HashMap) this.payload;
        Integer value = (Integer) map.get(name);
        if (value == null) {
            value = Integer.valueOf(GLES20.glGetUniformLocation(this.programId, name));
            map.put(name, value);
        }
        return value.intValue();
    }

    /**
     * Both the program and the shared vertex array from the GPU resources must be bound before
     * drawing.
     */
    public void useProgram() {
        GLES20.glUseProgram(this.programId);
        GLES30.glBindVertexArray(((WeatherGpuResources) this.source).vertexArray);
    }

    /**
     * Only the current transition restores a fully opaque cover after stopping its reveal
     * animation.
     */
    @Override
    public void refresh() {
        int transitionId = this.programId;
        WallpaperScreen wallpaperScreen = (WallpaperScreen) this.source;
        if (transitionId == wallpaperScreen.transitionId) {
            wallpaperScreen.cancelRevealAnimator();
            wallpaperScreen.coverView.setAlpha(1.0f);
            wallpaperScreen.applyBlurConfig();
            wallpaperScreen.logPhase("video_stopped");
        }
    }

    /**
     * The transition id and key let the callbacks ignore events for any later transition.
     */
    public ShaderProgramTask(WallpaperScreen wallpaperScreen, int transitionId, String keyToCommit) {
        this.kind = 6;
        this.source = wallpaperScreen;
        this.programId = transitionId;
        this.payload = keyToCommit;
    }

    public ShaderProgramTask(NoOpCallback noOpCallback) {
        this.kind = 4;
        this.payload = new SparseArray();
        this.source = noOpCallback;
        // -1 means the lookup cursor has not been positioned yet.
        this.programId = -1;
    }

    public ShaderProgramTask(TsInfo info, int pid) {
        this.kind = 5;
        this.payload = info;
        this.programId = pid;
        // A fresh SearchResult is shared between searchPacket calls and the header checks it
        // makes.
        this.source = new SearchResult(0);
    }

    public ShaderProgramTask(int pid, TimestampAdjuster timestampAdjuster) {
        this.kind = 0;
        this.programId = pid;
        this.payload = timestampAdjuster;
        this.source = new ByteReader();
    }

    public ShaderProgramTask(CancelCheck strategy) {
        this.kind = 2;
        this.source = strategy;
        this.payload = CharMatcher.none();
        // Integer.MAX_VALUE is kept in programId for this splitter role.
        this.programId = Integer.MAX_VALUE;
    }

    public ShaderProgramTask(int id, String label, int mode, ArrayList items, byte[] data) {
        this.kind = 1;
        this.programId = mode;
        // A null item list becomes the shared empty list; otherwise callers get an unmodifiable
        // view.
        this.payload = items == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(items);
        this.source = data;
    }

    public ShaderProgramTask(int capacity) {
        this.kind = 3;
        // Two slots per entry, key then value, with programId counting the entries stored.
        this.payload = new Object[capacity * 2];
        this.programId = 0;
    }
}
