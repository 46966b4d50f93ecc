package org.dalsavel.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class for storing a range of block numbers (or anything with a series of
 * numbers).
 */
public class BlockRange
    implements Comparable<BlockRange>
{
    /**
     * Ranges are half-open: block numbers from _blockNumber up to, but not including, _blockNumber
     * + _blockLength.
     */
    public BlockRange(long _blockNumber, long _blockLength) {
        blockNumber = _blockNumber;
        blockLength = _blockLength;
    }

    private long blockNumber = 0;
    private long blockLength = 0;

    /**
     * The first block number in the block range
     * @return The first block number in the block range
     */
    public long getBlockNumber()
    { return blockNumber; }

    /**
     * The number of blocks that this range contains
     * @return The number of blocks in the block range
     */
    public long getBlockLength()
    { return blockLength; }

    /**
     * The block number following the last block in this block range
     * @return The block number following the last block in the block range
     */
    public long getEndBlockNumber()
    { return blockNumber + blockLength; }

    /**
     * Returns whether a given block is in this block range
     * @param _blockNumber The block number to check in this block range
     * @return A boolean indicating if _blockNumber is contained in this range
     */
    public boolean isBlockInRange(long _blockNumber)
    { return compareToBlockNumber(_blockNumber) == 0; }

    /**
     * Compares a block number against this block range, returning less-than/equals/greater-than
     * @param _blockNumber The block number to compare against this block range
     * @return 1, 0, or -1 if _blockNumber is to the left, inside, or to the right of this block range
     */
    public int compareToBlockNumber(long _blockNumber)
    {
        // The return sign is from the range's view: 1 when the block lies before it, -1 when the
        // block lies at or past its end.
        if (blockNumber > _blockNumber)                 // Is _blockNumber below this block range?
            return 1;
        // The end block number is exclusive, so a block equal to it is outside the range.
        if (getEndBlockNumber() <= _blockNumber)    // Is _blockNumber above this block range?
            return -1;
        return 0;                                   // It must be in this block range
    }

    /**
     * Returns whether a range of blocks is entirely within this block range
     * @param blockRange The block range to check for containment within this block range
     * @return A boolean indicating if blockRange is contained in this range
     */
    public boolean contains(BlockRange blockRange)
    { return blockRange.blockNumber >= blockNumber &&
             blockRange.getEndBlockNumber() <= getEndBlockNumber(); }

    /**
     * Returns whether this block range abuts or overlaps another block range
     * @param otherRange The block range to check for overlapping
     * @return A boolean indicating if otherRange is contiguous or overlapping this range
     */
    public boolean isContiguousWith(BlockRange otherRange)
    {
        // Unlike isOverlapping this uses >=, so ranges that only touch (e.g. 0+5 and 5+3) count as
        // contiguous and coalesce merges them.
        if (blockNumber < otherRange.blockNumber)
            return getEndBlockNumber() >= otherRange.blockNumber;
        else
            return otherRange.getEndBlockNumber() >= blockNumber;
    }

    /**
     * Returns whether this block range overlaps or partially overlaps another
     * block range
     * @param otherRange The other block range to check for overlapping
     * @return A boolean indicating if otherRange overlaps this range
     */
    public boolean isOverlapping(BlockRange otherRange)
    {
        // Strict > means ranges that only touch, such as 0+5 and 5+3, do not overlap.
        if (blockNumber < otherRange.blockNumber)
            return getEndBlockNumber() > otherRange.blockNumber;
        else
            return otherRange.getEndBlockNumber() > blockNumber;
    }

    /**
     * Combines another block range into this one, regardless of overlapping or containedness
     * @param otherRange The other block range to overlay on this block range
     */
    public void absorb(BlockRange otherRange)
    {
        long ourEndDbn = getEndBlockNumber();
        long otherEndDbn = otherRange.getEndBlockNumber();

        blockNumber = blockNumber < otherRange.blockNumber ?
                           blockNumber : otherRange.blockNumber;
        // Takes the later of the two ends, so a gap between non-contiguous ranges is filled in
        // too, e.g. 0+2 and 5+1 give 0+6.
        blockLength = (ourEndDbn > otherEndDbn ? ourEndDbn : otherEndDbn) - blockNumber;
    }

    /**
     * Creates a union of this block range with another
     * @param otherRange The block range to union with this block range
     * @return Another block range representing the union of this range and otherRange
     */
    public BlockRange union(BlockRange otherRange)
    {
        long ourEndDbn = getEndBlockNumber();
        long otherEndDbn = otherRange.getEndBlockNumber();

        long newDbn = blockNumber < otherRange.blockNumber ?
                      blockNumber : otherRange.blockNumber;
        long newEndDbn = ourEndDbn > otherEndDbn ? ourEndDbn : otherEndDbn;

        return new BlockRange(newDbn, newEndDbn - newDbn);
    }


    /**
     * Removes otherRange from this block range range
     * @param otherRange The block range to remove from this range
     * @return A set of BlockRanges
     *   null - This range is completely contained within otherRange -- it has disappeared
     *   length is 1 - Only the part before or after otherRange is left over
     *   length is 2 - This range extends past both ends of otherRange, so is split in two
     */
    public BlockRange[] remove(BlockRange otherRange)
    {
        // Assumes otherRange overlaps this range; for a disjoint range the results can be
        // wrong-sized pieces.
        long ourEndDbn = getEndBlockNumber();
        long otherEndDbn = otherRange.getEndBlockNumber();

        BlockRange br0 = null, br1 = null;

        // Does this range start before otherRange?
        if (blockNumber < otherRange.blockNumber)
        {
            // Yes; the beginning is left over
            br0 = new BlockRange(blockNumber, otherRange.blockNumber - blockNumber);
            // Removing 4+2 from 0+10 leaves 0+4 and 6+4.
            if (ourEndDbn > otherEndDbn)
            {
                // The end is left over, too
                br1 = new BlockRange(otherEndDbn, ourEndDbn - otherEndDbn);
                return new BlockRange[] { br0, br1 };
            }

            // Only the beginning is left over
            return new BlockRange[] { br0 };
        }

        // Is there anything left on our side?
        if (ourEndDbn > otherEndDbn)
        {
            // Yes; only the tail is left over
            br0 = new BlockRange(otherEndDbn, ourEndDbn - otherEndDbn);
            // Removing 0+4 from 2+6 leaves only 4+4.
            return new BlockRange[] { br0 };
        }

        // Nothing to return
        return null;
    }

    /**
     * Compares this BlockRange to another
     * @param obj The other block range
     * @return negative, 0, or positive depending on how obj compares to this block range
     */
    public int compareTo(BlockRange obj)
    {
        // Ordering uses only the first block, so ranges with the same start compare equal whatever
        // their lengths.
        if (blockNumber < obj.blockNumber)
            return -1;
        else if (blockNumber > obj.blockNumber)
            return 1;
        return 0;
    }

    /**
     * A String representation of this block range
     * @return A string to represent this block range
     */
    public String toString()
    {
        if (blockLength <= 0)
            return "Block #" + blockNumber + " (no blocks)";
        else if (blockLength == 1)
            return "Block #" + blockNumber + " (1 block)";
        return "Blocks #" + blockNumber + "-" + (blockNumber + blockLength - 1) +
               " (" + blockLength + " blocks)";
    }

    /**
     * Represents the block range in a format that can be read by readList
     * @return This block range as a single line
     */
    public String getLine()
    {
        // Writes decimal numbers separated by one space, the form readList parses back.
        return "" + blockNumber + " " + blockLength;
    }

    /**
     * Coalesces block ranges together into contiguous groups
     * @param blockRanges The list of block ranges to sort and coalesce
     */
    public static void coalesce(List<BlockRange> blockRanges)
    {
        // Sorting by first block lets one pass merge each range into the preceding run.
        Collections.sort(blockRanges);

        if (blockRanges.size() > 1)
        {
            // insPos is where the next separate run is stored; ranges merged into brCur are later
            // trimmed from the tail.
            int insPos = 1;
            BlockRange brCur = blockRanges.get(0);

            for (int i = 1; i < blockRanges.size(); ++i)
            {
                BlockRange brNext = blockRanges.get(i);

                // Can they be coalesced?
                if (brCur.isContiguousWith(brNext))
                    brCur.absorb(brNext);
                else
                {
                    if (i != insPos)
                        blockRanges.set(insPos, brNext);
                    brCur = brNext;
                    ++insPos;
                }
            }

            // Remove any left over space
            for (int i = blockRanges.size() - 1; i >= insPos; --i)
                blockRanges.remove(i);
        }
    }

    /**
     * Writes a list of block ranges to an output stream
     * @param blockRanges The list of block ranges to write
     * @param writer The stream to write them to
     * @throws IOException If the stream becomes invalid
     */
    public static void writeList(List<BlockRange> blockRanges,
                                 Writer writer)
        throws IOException
    {
        BufferedWriter bw = null;

        if (writer instanceof BufferedWriter)
            bw = (BufferedWriter) writer;
        else
            bw = new BufferedWriter(writer);

        for (BlockRange br : blockRanges)
        {
            bw.write(br.getLine());
            bw.newLine();
        }

        // Flushes but does not close, so the caller keeps ownership of the writer.
        bw.flush();
    }

    /**
     * Reads in a list of block ranges from an input stream.
     *
     * Each line holds a first block number, optionally followed by a block count,
     * separated by spaces, tabs or commas. Numbers are decimal, or hexadecimal when
     * prefixed with 0x or 0X. A line with a single number describes a one-block range;
     * empty lines are skipped.
     *
     * @param reader Input stream containing the block ranges to be read in
     * @return A new list holding the block ranges that were read
     * @throws IOException If the stream becomes invalid
     * @throws Exception   If an error occurs during parsing the stream
     */
    public static ArrayList<BlockRange> readList(Reader reader)
        throws Exception
    {
        ArrayList<BlockRange> blockRanges = new ArrayList<BlockRange>();
        readList(reader, blockRanges);
        return blockRanges;
    }


    /**
     * Reads in a list of block ranges from an input stream.
     *
     * @param reader Input stream containing the block ranges to be read in
     * @param blockRanges The collection of BlockRanges that received the parsed block ranges
     * @throws Exception   If an error occurs during parsing the stream
     */
    public static void readList(Reader reader, List<BlockRange> blockRanges)
        throws Exception
    {
        BufferedReader br = null;

        if (br instanceof BufferedReader)
            br = (BufferedReader) reader;
        else
            br = new BufferedReader(reader);

        String curLine = null;
        // Holds at most two numbers per line: the first block and the optional count.
        long[] block = new long[2];
        int blockCt;

        // Read in the input line-by-line
        while ((curLine = br.readLine()) != null)
        {
            curLine = curLine.trim();
            int len = curLine.length();

            // Parse the individual bad blocks
            blockCt = 0;

            int tokStart = -1;

            // Running to i == len feeds a final 0 character, which ends any token at the end of
            // the line.
            for (int i = 0; i <= len; ++i)
            {
                char ch = (i == len) ? 0 : curLine.charAt(i);

                // Hex letters and x are accepted anywhere in a token; malformed tokens such as
                // "1x2" are caught later by Long.parseLong throwing NumberFormatException.
                if ((ch >= '0' && ch <= '9') ||
                    (ch >= 'A' && ch <= 'F') ||
                    (ch >= 'a' && ch <= 'f') ||
                    ch == 'x' ||
                    ch == 'X')
                {
                    // This character needs to be part of the token
                    if (tokStart < 0)
                    {
                        // A third token on one line is rejected.
                        if (blockCt == 2)
                            throw new Exception("Extra characters on line");
                        tokStart = i;
                    }
                }
                else
                {
                    // Only separators may appear between tokens
                    if (ch != ' ' && ch != '\t' && ch != ',' && i != len)
                        throw new Exception("Input contains invalid characters");

                    // Are we reading a token?
                    if (tokStart >= 0)
                    {
                        String token = curLine.substring(tokStart, i);
                        tokStart = -1;

                        // Parse the number
                        long blockNum;
                        // Without a 0x or 0X prefix a token is parsed as decimal, so "ff" alone
                        // fails to parse.
                        if (token.startsWith("0x") ||
                            token.startsWith("0X"))
                            blockNum = Long.parseLong(token.substring(2), 16);
                        else
                            blockNum = Long.parseLong(token);

                        block[blockCt++] = blockNum;
                    }
                }
            }

            // Did we get a block (or two)?
            if (blockCt == 0) continue;
            BlockRange brNew;
            if (blockCt == 1)
                brNew = new BlockRange(block[0], 1);
            else
                brNew = new BlockRange(block[0], block[1]);

            // Ranges are appended as read, unsorted and uncoalesced; callers coalesce afterwards.
            blockRanges.add(brNew);
        }
    }

}
