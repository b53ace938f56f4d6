/*
 * Maps numeric resource ids to slots that hold raw bytes and decoded objects read from packed
 * resource files. The static block reads counts and a radix table from "/header"; open then reads
 * each id's descriptor, works out slot offsets and the file table, and maps every id to its
 * current slot. Ids below fixedCount are variants whose slot depends on the current values of
 * selected radices, while higher ids map straight to one slot each. Callers set load flags and
 * release marks on slots, then reload streams through the files, drops released data and loads and
 * decodes what was requested. allocate must run before open, because open sizes the slot arrays
 * from dynamicCount.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceLoader implements StatusCodes {

   /**
    * fixedCount is the number of ids with descriptors; groupCount is the number of file-backed
    * slots they span.
    */
   private static final int fixedCount;
   private static final int groupCount;

   /**
    * Number of ids handed out by allocate; these ids get slot flags and objects but no byte
    * storage.
    */
   private static int dynamicCount;
   private static boolean initialized;

   /**
    * Low two bits are load requests (1 keeps the bytes, 2 decodes the object); bits 2 and 3 are
    * release requests set by markSlot.
    */
   private static byte[] slotFlags;
   private static String[] resourceNames;
   /**
    * Running totals of slots per file: file j covers slots resourceStarts[j] up to
    * resourceStarts[j+1].
    */
   private static int[] resourceStarts;
   private static byte[] kinds;
   private static byte[][] slotData;
   private static Object[] slotObjects;
   /**
    * Index from an id to its slot in the slot arrays; for fixed ids it is rebuilt whenever a radix
    * value changes.
    */
   private static int[] slotIndex;
   /**
    * Index of the next record the open stream would return, used to work out how many records to
    * skip.
    */
   private static int streamPosition;
   private static DataInputStream stream;

   /**
    * radices gives the size of each dimension, currentValues the selected value of each, and
    * scratch is a working copy for computeIndexWith.
    */
   private static byte[] radices;
   private static byte[] currentValues;
   /**
    * An optional table from a combined dimension index to a slot offset, which lets several
    * combinations share one slot.
    */
   private static byte[][] valueTables;
   private static byte[][] dimensionIndices;
   /**
    * Slot numbers, offset by fixedCount: id i owns offsets[i] up to offsets[i+1].
    */
   private static int[] offsets;
   /**
    * Index from a file-backed slot back to its id, so decodeObject can find the kind.
    */
   private static int[] ownerIndex;
   private static byte[] scratch;

   static {
      int nFixed = 0;
      int nGroups = 0;
      try {
         String name = "/header";
         // The stream is left open so open can read the descriptors that follow the radix table;
         // if the header cannot be read, both counts stay zero.
         stream = new DataInputStream(name.getClass().getResourceAsStream(name));
         nFixed = stream.readInt();
         nGroups = stream.readInt();
         int radixCount = stream.readUnsignedByte();
         radices = new byte[radixCount];
         currentValues = new byte[radixCount];
         scratch = new byte[radixCount];
         for (int i = 0; i < radixCount; i++)
            radices[i] = (byte) stream.readUnsignedByte();
      } catch (Exception ignored) {
         nGroups = 0;
         nFixed = 0;
      }

      fixedCount = nFixed;
      groupCount = nGroups;
   }

   public static void open() {
      // open must run exactly once.
      if (initialized)
         throw new RuntimeException("RM already initialized");

      try {
         Class.forName("StatusCodes");
         kinds = new byte[fixedCount];
         offsets = new int[fixedCount + 1];
         ownerIndex = new int[groupCount];
         slotFlags = new byte[groupCount + dynamicCount];
         slotData = new byte[groupCount][];
         slotObjects = new Object[groupCount + dynamicCount];
         slotIndex = new int[fixedCount + groupCount + dynamicCount];
         valueTables = new byte[fixedCount][];
         dimensionIndices = new byte[fixedCount][];

         int i = 0;
         int slot;
         // Slot numbering starts at fixedCount, so offsets are offset by that amount and
         // fixedCount is subtracted wherever a slot array is indexed.
         offsets[0] = slot = fixedCount;
         while (i < fixedCount) {
            int total = 1;
            int count = 0;
            // Bit 0 means a kind byte follows, bit 1 a dimension list, and bit 2 gives every
            // combination its own slot; without bit 2 a table is read and its largest entry sets
            // the slot count. For example, radices 2 and 3 give total 6: with bit 2 there are 6
            // slots, and with a table whose maximum is 1 there are 2.
            int flags = stream.readUnsignedByte();

            if ((flags & 1) != 0)
               kinds[i] = (byte) stream.readUnsignedByte();
            if ((flags & (1 << 1)) != 0) {
               stream.readFully(dimensionIndices[i] = new byte[stream.readUnsignedByte()]);
               for (int j = -1; ++j < dimensionIndices[i].length;)
                  total *= radices[dimensionIndices[i][j]];

               if ((flags & (1 << 2)) != 0)
                  count = total - 1;
               else if (total > 1) {
                  stream.readFully(valueTables[i] = new byte[total]);
                  for (int j = (valueTables[i]).length; --j >= 0;)
                     if (valueTables[i][j] > count)
                        count = valueTables[i][j];
               }
            }

            // This loop runs count+1 times, so an id with no dimensions gets one slot.
            while (count-- >= 0)
               ownerIndex[slot++ - fixedCount] = i;
            offsets[++i] = slot;
         }

         /* Build slot map */
         for (int j = groupCount + dynamicCount; --j >= 0;)
            slotIndex[j + fixedCount] = j;

         /* Read filenames and their slot counts */
         resourceNames = new String[stream.readUnsignedShort()];
         (resourceStarts) = new int[resourceNames.length + 1];
         // Each file entry is a name plus its slot count, added up into resourceStarts.
         for (int j = -1; ++j < resourceNames.length;) {
            resourceNames[j] = stream.readUTF();
            resourceStarts[j + 1] = stream.readInt() + resourceStarts[j];
         }
         stream.close();
      } catch (Exception ignored) {
      }
      // Maps each fixed id to its variant for the current values, which are all zero at this
      // point.
      recomputeSlots();
      initialized = true;
      // Clearing the stream makes loadUpTo open the resource files itself.
      stream = null;
   }

   public static void setValue(int radixIndex, int value) {
      currentValues[radixIndex] = (byte) value;
      recomputeSlots();
   }

   public static void recomputeSlots() {
      // computeIndex returns a slot number offset by fixedCount, so fixedCount is subtracted here
      // to get the array index.
      for (int i = fixedCount; --i >= 0;)
         slotIndex[i] = computeIndex(i) - fixedCount;
   }

   public static void setSlotFlag(int id, int flag) {
      // Replaces the whole flag byte, release bits included, for whichever variant is current.
      slotFlags[slotIndex[id & 0xFFFF]] = (byte) flag;
   }

   public static void setSlotFlagsRange(int rangeSpec, int flag) {
      // The low 16 bits hold the first id and the high 16 bits hold count minus one. For example,
      // 655525 means id 165 with 10 above it, giving ids 165 to 175: eleven ids.
      for (int id = rangeSpec & 0xFFFF, count = (rangeSpec >>> 16);;)
         if (count-- >= 0)
            setSlotFlag(id++, flag);
         else
            break;
   }

   public static void setSlotFlags(int[] ids, int flag) {
      for (int i = ids.length; --i >= 0;)
         setSlotFlag(ids[i], flag);
   }

   public static void setValueAt(int id, int radixIndex, int flag) {
      // Flags the variant for every value of one radix, with the other radices at their current
      // values.
      for (int value = radices[radixIndex]; --value >= 0;)
         setSlotFlag(computeIndexWith(id, radixIndex, value), flag);
   }

   public static int computeIndex(int id) {
      return computeIndex(id, currentValues);
   }

   public static int computeIndexWith(int id, int radixIndex, int newValue) {
      // A copy is used so that currentValues and the live mapping stay unchanged.
      System.arraycopy(currentValues, 0, scratch, 0, currentValues.length);
      scratch[radixIndex] = (byte) newValue;
      return computeIndex(id, scratch);
   }

   /**
    * Builds a mixed-radix index in which the first dimension changes fastest. For example, radices
    * 2 and 3 with values 1 and 2 give 1 + 2*2 = 5, which the id's table then remaps if present.
    */
   public static int computeIndex(int id, byte[] values) {
      byte[] dims = dimensionIndices[id];
      int rawIndex = 0;
      if (dims != null) {
         int stride = 1;
         for (int i = -1; ++i < dims.length;) {
            rawIndex += stride * values[dims[i]];
            stride *= radices[dims[i]];
         }
         if (valueTables[id] != null)
            rawIndex = (valueTables[id])[rawIndex];
      }
      return offsets[id] + rawIndex;
   }

   public static void clearSlot(int id, int mode) {
      int rawId = id & 0xFFFF, count, actual;
      // A fixed id clears every variant slot it owns, while any other id clears just its one slot;
      // mode bit 1 drops the bytes and bit 2 drops the object.
      if (rawId < fixedCount) {
         actual = offsets[rawId];
         count = offsets[rawId + 1] - actual;
         actual -= fixedCount;
      } else {
         actual = slotIndex[rawId];
         count = 1;
      }
      for (; --count >= 0; actual++) {
         if ((mode & 2) != 0)
            slotObjects[actual] = null;
         if ((mode & 1) != 0)
            slotData[actual] = null;
      }
   }

   public static void markSlot(int id, int releaseMask) {
      // The mask moves into bits 2 and 3, and OR keeps earlier marks; a fixed id marks all of its
      // variants.
      int bits = releaseMask << 2;
      int rawId;
      if ((rawId = id & 0xFFFF) < fixedCount) {
         for (int i = offsets[rawId]; i < offsets[rawId + 1]; i++)
            slotFlags[i - fixedCount] |= bits;
      } else {
         slotFlags[slotIndex[rawId]] |= bits;
      }
   }

   public static void markSlots(int[] ids, int releaseMask) {
      for (int i = ids.length; --i >= 0;)
         markSlot(ids[i], releaseMask);
   }

   public static void markRange(int rangeSpec, int releaseMask) {
      for (int id = rangeSpec & 0xFFFF, count = (rangeSpec >>> 16);;)
         if (count-- >= 0)
            markSlot(id++, releaseMask);
         else
            break;
   }

   public static void setObject(int id, Object value) {
      slotObjects[slotIndex[id & 0xFFFF]] = value;
   }

   public static byte[] getBytes(int id) {
      return slotData[slotIndex[id & 0xFFFF]];
   }

   public static Object getObject(int id) {
      Object value;
      // On the first request the object is decoded from the slot's stored bytes and then cached in
      // the slot.
      if ((value = slotObjects[slotIndex[id &= 0xFFFF]]) != null)
         return value;
      decodeObject(slotIndex[id], slotData[slotIndex[id]]);
      return slotObjects[slotIndex[id]];
   }

   public static boolean isEmpty(int id) {
      return slotObjects[slotIndex[id & 0xFFFF]] == null;
   }

   public static boolean isLoaded(int id) {
      return slotObjects[slotIndex[id & 0xFFFF]] != null;
   }

   public static Image getImage(int id) {
      return (Image) getObject(id);
   }

   public static String getString(int id) {
      return (String) getObject(id);
   }

   public static String getLabel(int languageIndex) {
      // Labels are read as strings starting at id 11.
      return (String) getObject(11 + languageIndex);
   }

   public static void reload() throws Exception {
      // Processes every file-backed slot, then closes the stream so the next reload starts again
      // from the first file.
      loadUpTo(groupCount - 1);
      closeStream();
   }

   public static void closeStream() {
      if (stream != null) {
         try {
            (stream).close();
         } catch (IOException ignored) {
         }
         stream = null;
      }
      streamPosition = 0;
   }

   private static void loadUpTo(int end) throws Exception {
      for (int i = slotFlags.length; --i >= 0;) {
         // A release takes effect only when the matching load bit is clear. For example, flags 6
         // gives 1 & ~6 = 1, so the bytes are dropped while the decoded object is kept. The
         // release bits are then cleared.
         int bits = slotFlags[i] >> 2 & ~slotFlags[i];
         if ((bits & 1) != 0 && i < groupCount)
            slotData[i] = null;
         if ((bits & 2) != 0)
            slotObjects[i] = null;
         slotFlags[i] &= 0x03;
      }

      /* Choose file */
      int fileIdx = -1;
      // Finds the first file whose end is at or beyond streamPosition.
      do {
         fileIdx++;
      } while (resourceStarts[fileIdx + 1] < streamPosition);

      for (int slot = streamPosition - 1; ++slot <= end;) {
         // Reaching the end of a file moves on to the next one; closing the stream makes the next
         // load open the new file.
         if (slot == resourceStarts[fileIdx + 1]) {
            streamPosition = slot;
            fileIdx++;
            if (stream != null) {
               stream.close();
               stream = null;
            }
         }
         boolean needsDecode = slotObjects[slot] == null && (slotFlags[slot] & 2) != 0;
         // Bytes are read when they must be kept or are needed for a decode that has been
         // requested.
         boolean needsLoad = slotData[slot] == null && ((slotFlags[slot] & 1) != 0 || needsDecode);

         byte[] bytes;
         if (needsLoad) {
            if (stream == null)
               stream = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[fileIdx]));
            // Records are an int length followed by that many bytes; the ones between the stream
            // position and this slot are skipped.
            for (int skipped = slot - streamPosition; --skipped >= 0;)
               stream.skipBytes(stream.readInt());
            stream.readFully(bytes = new byte[stream.readInt()]);
            streamPosition = slot + 1;
         } else {
            bytes = slotData[slot];
         }

         if ((slotFlags[slot] & 1) != 0)
            slotData[slot] = bytes;
         if (needsDecode)
            decodeObject(slot, bytes);
         // Requests are one-shot: each processed slot is left with no flags.
         slotFlags[slot] = 0;
      }

      recomputeSlots();
   }

   private static void decodeObject(int slot, byte[] bytes) {
      Object value = null;
      // The decoding follows the kind of the slot's owning id: 1 is an image, 2 to 4 are int
      // arrays, 5 is UTF-8 text, and anything else stays as raw bytes.
      switch (kinds[ownerIndex[slot]]) {
         case 1: /* Images */
            value = Image.createImage(bytes, 0, bytes.length);
            break;
         case 2:
         case 3:
         case 4:
            value = toIntArray(bytes);
            break;
         case 5: /* UTF-8 strings */
            try {
               value = new String(bytes, "UTF-8");
            } catch (Exception ignored) {
            }
            break;
         default: /* Raw data */
            value = bytes;
            break;
      }

      slotObjects[slot] = value;
   }

   /**
    * Each group of four bytes, most significant first, becomes one int, working from the end; the
    * result has length/4 entries. For example, bytes 00 00 01 02 give 258.
    */
   public static int[] toIntArray(byte[] buffer) {
      int length = buffer.length;
      int[] output = new int[length >> 2];
      while (length > 0) {
         length--;
         int index = length >> 2;
         int second = length - 1;
         int low = (buffer[length] & 0xFF) | (buffer[second] & 0xFF) << 8;
         int third = second - 1;
         int mid = low | (buffer[third] & 0xFF) << 16;
         length = third - 1;
         output[index] = mid | (buffer[length] & 0xFF) << 24;
      }
      return output;
   }

   public static void collectGarbage() {
      System.gc();
      Thread.yield();
   }

   public static int allocate(int count) {
      // Returns a range spec for count new ids placed after every existing id. For example, with
      // 10 fixed ids, 40 file slots and nothing allocated, allocate(3) gives 50 | 2<<16, meaning
      // ids 50 to 52.
      int slotRange = (fixedCount + groupCount + dynamicCount) | ((count - 1) << 16);
      dynamicCount += count;
      return slotRange;
   }

   public static int allocateOne() {
      return allocate(1);

   }
}
