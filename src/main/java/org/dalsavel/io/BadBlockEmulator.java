package org.dalsavel.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper for BlockDevices that simulates bad blocks.
 */
public class BadBlockEmulator
    extends BlockDeviceFilter
{
    /** A collection of the bad block ranges */
    private ArrayList<BlockRange> blockRanges = new ArrayList<BlockRange>();

    /** Controls if reads and writes overlapping bad blocks should return partial data */
    private boolean allowPartials = true;

    /**
     * Creates a new bad block emulator around another block device
     * @param bd The block device to wrap
     */
    public BadBlockEmulator(BlockDevice bd)
    {
        super(bd);
    }


    /**
     * Determines if reads and writes overlapping bad blocks will return partial data
     * @return true if read/write operations overlapping a bad block range will return partial
     * data, false if they should throw a BadBlockException.
     */
    public boolean getAllowPartials()
    { return allowPartials; }

    /**
     * Specifies if reads and writes overlapping bad blocks will return partial data
     * @param allowPartials Specifies if returning partial data is (true) or is not (false)
     * allowed when read/write operations overlap a bad block range
     */
    public void setAllowPartials(boolean allowPartials)
    { this.allowPartials = allowPartials; }

    /**
     * Appends a list of bad block ranges to the existing list
     * @param rd A reader containing the bad block ranges
     * @throws Exception if an error occurs parsing the list of bad block ranges
     */
    public void loadList(Reader rd)
        throws Exception
    {
        // Parsed ranges are appended, then the whole list is sorted and merged again, so the
        // binary searches below can rely on sorted, non-touching ranges.
        BlockRange.readList(rd, blockRanges);
        BlockRange.coalesce(blockRanges);
    }

    /**
     * Appends a list of bad block ranges to the existing list
     * @param blockList A collection of bad block ranges to append to the existing list
     */
    public void loadList(ArrayList<BlockRange> blockList)
    {
        // Adding without the coalesce that follows would break the sorted order that
        // getInsertionIndex depends on.
        blockRanges.addAll(blockList);
        BlockRange.coalesce(blockRanges);
    }

    /**
     * Removes all of the bad block ranges
     */
    public void clearList()
    {
        blockRanges.clear();
    }

    /**
     * Returns an iterator to go through the bad block ranges
     * @return An iterator for the bad block ranges
     */
    public Iterator<BlockRange> iterator()
    {
        return blockRanges.iterator();
    }

    /**
     * The number of bad block ranges
     * @return The number of bad block ranges
     */
    public int numBlocks()
    {
        return blockRanges.size();
    }

    /**
     * Returns a specific bad block range
     * @param index The index into the bad block list
     * @return The bad block range
     */
    public BlockRange getBlockRange(int index)
    {
        return blockRanges.get(index);
    }

    /**
     * Adds a bad block range
     * @param blockNum The first block number of the bad block range to add
     * @param numBlocks The number of block in the range to add
     * @throws Exception if a bad block range could not be created
     */
    public void addBlock(long blockNum, long numBlocks)
        throws Exception
    {
        // Adding then coalescing merges the new range with any overlapping or abutting neighbour,
        // so adding the same range twice leaves the list unchanged.
        blockRanges.add(new BlockRange(blockNum, numBlocks));
        BlockRange.coalesce(blockRanges);
    }

    /**
     * Removes a bad block range
     * @param blockNum The first block number of the bad block range to remove
     * @param numBlocks The number of block in the range to remove
     * @return A boolean indicating if any of the range was removed
     * @throws Exception if a bad block range could not be created
     */
    public boolean removeBlock(long blockNum, long numBlocks)
        throws Exception
    {
        if (blockRanges.size() == 0)
            return false;

        // Removal works on the half-open span [blockNum, blockNum + numBlocks); a zero or negative
        // count overlaps nothing, so the loop removes nothing.
        BlockRange br = new BlockRange(blockNum, numBlocks);
        boolean disturbed = false;

        // The insertion index is the first range starting at or after blockNum, so a range
        // starting earlier but covering blockNum sits at index-1.
        int index = getInsertionIndex(blockNum);

        // If we're not at the beginning, check the range starting before this one
        if (index > 0)
        {
            if (blockRanges.get(index-1).isBlockInRange(blockNum))
                index--;
        }

        // Iterate through the remaining set
        for (;;)
        {
            // Are we off the end yet?
            if (index >= blockRanges.size())
                break;

            // Is this one of the ranges we want to remove?
            BlockRange thisBr = blockRanges.get(index);
            // Ranges are sorted and disjoint, so the first range that does not overlap means no
            // later one can either.
            if (!thisBr.isOverlapping(br))
                break;

            // We need to remove this range
            disturbed = true;
            BlockRange[] removedBr = thisBr.remove(br);

            // Were any of this range's blocks left behind?
            if (removedBr == null)
            {
                // Nope.  We'll remove this element entirely
                // We leave index unchanged, as this effectively ensures we move to the next item
                blockRanges.remove(index);
                // Removing shifts the next range down into this index, so not advancing moves on
                // to it.
                continue;
            }

            // Something was left behind, so replace this element with what remains
            blockRanges.set(index++, removedBr[0]);

            // A two-piece split only happens when the removed span lies strictly inside one range,
            // so nothing further can overlap and the loop can stop.
            if (removedBr.length == 2)
            {
                blockRanges.add(index, removedBr[1]);
                break;
            }
        }

        return disturbed;
    }

    /**
     * Performs a binary search through the existing ranges to find the insertion/matching index
     * @param blockNum The block number to search for
     * @return The index of the matching range (based on first block number) or the insertion point
     */
    private int getInsertionIndex(long blockNum)
    {
        // Binary search
        int lo = 0, hi;
        // Binary search over ranges sorted by first block; the list must stay sorted, which each
        // load and add keeps by coalescing.
        for (hi = blockRanges.size(); lo < hi;)
        {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;

            BlockRange br = blockRanges.get(mid);
            if (br.getBlockNumber() < blockNum)
            { lo = mid+1; continue; }

            if (br.getBlockNumber() > blockNum)
            { hi = mid; continue; }

            return mid;
        }

        // lo is the insertion point: the first index whose range starts after blockNum.
        return lo;
    }

    /**
     * Finds the index of the bad block range containing a given block number
     * @param blockNum The block number that needs to match a bad block range
     * @return The index of the matching bad block range, or -1 if no range matches
     */
    private int getMatchingBlockIndex(long blockNum)
    {
        // First find the spot
        int index = getInsertionIndex(blockNum);

        // Check the match right here
        if (index < blockRanges.size())
        {
            // A range starting exactly at blockNum is found here; otherwise only the range before
            // the insertion point can contain it.
            if (blockRanges.get(index).isBlockInRange(blockNum))
                return index;
        }

        // Check just before it
        if (index > 0)
        {
            if (blockRanges.get(--index).isBlockInRange(blockNum))
                return index;
        }

        // Nope
        return -1;
    }

    /**
     * Finds the index of the first bad block range overlapping a given range
     * @param bRange The range that needs to match or overlap a bad block range
     * @return The index of the matching bad block range, or -1 if no matching range is found
     */
    private int getFirstOverlapIndex(BlockRange bRange)
    {
        // First find the spot
        int index = getInsertionIndex(bRange.getBlockNumber());

        // Check for a match just before it, since ranges can straddle the block specified
        // by the range
        if (index > 0)
        {
            // A range starting before the requested start can still cover it, and must be reported
            // first because it lies lowest.
            if (blockRanges.get(index-1).isBlockInRange(bRange.getBlockNumber()))
                return index-1;
        }

        // Check for any range that falls in the range specified
        if (index < blockRanges.size())
        {
            // With disjoint sorted ranges, only the range at the insertion point can start inside
            // the requested span; later ones start further on.
            if (bRange.isBlockInRange(blockRanges.get(index).getBlockNumber()))
                return index;
        }

        // Nope
        return -1;
    }

    @Override
    public int read()
        throws IOException
    {
        long filePointer = bd.getFilePointer();
        // The shift turns a byte offset into a block number, e.g. offset 1536 with a sector log of
        // 9 (512-byte sectors) is block 3.
        long blockNum = filePointer >>> getSectorSizeLog();

        // Find the matching bad block range
        int iBlockIndex = getMatchingBlockIndex(blockNum);
        if (iBlockIndex < 0)
            return bd.read();

        // Ouch!
        throw new BadBlockException("read() @" + filePointer + " (block #" + blockNum +
                                    ") matches bad block: " + blockRanges.get(iBlockIndex).toString());
    }

    @Override
    public int read(byte[] bytes, int offset, int length)
        throws IOException
    {
        long filePointer = bd.getFilePointer();
        long blockStart = filePointer >>> getSectorSizeLog();
        // blockEnd is the block holding the last byte, e.g. offset 1000 and length 100 with
        // 512-byte sectors give blocks 1 to 2; a length of 0 gives blockEnd one less than
        // blockStart when the offset is block-aligned.
        long blockEnd  = (filePointer + length - 1L) >>> getSectorSizeLog();

        // Find the first overlapping range
        int blockIndex = getFirstOverlapIndex(new BlockRange(blockStart, blockEnd - blockStart + 1));
        if (blockIndex < 0)
            return bd.read(bytes, offset, length);

        // Trouble!!
        BlockRange badBlockRange = blockRanges.get(blockIndex);

        // Are we allowed to read partial data?
        if (allowPartials)
        {
            // The bad range's first byte offset; a read is only shortened when the good bytes lie
            // before the bad range.
            long badBlockPos = badBlockRange.getBlockNumber() << getSectorSizeLog();
            if (badBlockPos > filePointer)
            {
                // The shortened read stops at the bad range, e.g. offset 1000 and a bad block 3 at
                // 512 bytes per sector read 536 bytes; the cast fits because the result is less
                // than the requested int length.
                int newLength = (int) (badBlockPos - filePointer);
                return bd.read(bytes, offset, newLength);
            }
        }

        // Reached when partials are off, or when the bad range already covers the start of the
        // request so no good prefix exists.
        throw new BadBlockException("read() of " + length + " bytes @" + filePointer +
                                    " overlaps bad block: " + badBlockRange.toString());
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
        throws IOException
    {
        long filePointer = bd.getFilePointer();
        long blockStart = filePointer >>> getSectorSizeLog();
        long blockEnd  = (filePointer + length - 1L) >>> getSectorSizeLog();

        // Find the first overlapping range
        int blockIndex = getFirstOverlapIndex(new BlockRange(blockStart, blockEnd - blockStart + 1));
        if (blockIndex < 0)
        {
           bd.write(bytes, offset, length);
           return;
        }

        // Trouble!!
        BlockRange badBlockRange = blockRanges.get(blockIndex);
        // Tracks only the prefix written before the bad range, for the exception message.
        int bytesWritten = 0;

        // Are we allowed to write partial data?
        if (allowPartials)
        {
            long badBlockPos = badBlockRange.getBlockNumber() << getSectorSizeLog();
            if (badBlockPos > filePointer)
            {
                int newLength = (int) (badBlockPos - filePointer);
                // The good prefix is written to the device even though the call still ends in an
                // exception.
                bd.write(bytes, offset, newLength);
                bytesWritten = newLength;
            }
        }

        // A write overlapping a bad range always throws, even when a prefix was written; callers
        // learn the prefix size only from the message.
        throw new BadBlockException("write() of " + length + " bytes @" + filePointer +
                                    " overlaps bad block" + ((bytesWritten > 0) ?
                                    (" (but was able to write " + bytesWritten + " bytes)") : "") +
                                    ": " + badBlockRange.toString());
    }

    @Override
    public void write(int b)
        throws IOException
    {
        long filePointer = bd.getFilePointer();
        long blockNum = filePointer >>> getSectorSizeLog();

        // Find the matching bad block range
        int iBlockIndex = getMatchingBlockIndex(blockNum);
        if (iBlockIndex < 0)
        {
           bd.write(b);
           return;
        }

        // Ouch!
        throw new BadBlockException("write() @" + filePointer + " (block #" + blockNum +
                                    ") matches bad block: " + blockRanges.get(iBlockIndex).toString());
    }


    /**
     * An exception thrown when reading or writing to a bad block using a BadBlockEmulator
     */
    public static class BadBlockException
        extends IOException
    {
        /**
         * Constructs a BadBlockException with a given message
         * @param s The message to use for this exception
         */
        public BadBlockException(String s)
        { super(s); }
    }
}
