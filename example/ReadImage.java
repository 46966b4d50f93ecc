import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;

import org.dalsavel.io.BadBlockEmulator;
import org.dalsavel.io.BlockRange;
import org.dalsavel.io.IOUtil;
import org.dalsavel.io.NormalBlockDevice;

/**
 * Reads a disk image sector by sector through a BadBlockEmulator loaded from a bad-block list,
 * then prints how many sectors read well and which ones were bad.
 * Usage: java -cp target/classes example/ReadImage.java IMAGE BADLIST
 */
public class ReadImage {
	public static void main(String[] args) throws Exception {
		NormalBlockDevice nbd = new NormalBlockDevice();
		// Opened with the first flag false, which the tests use for read-only access, and the last
		// flag true, which the tests use for sector mode; reads must then start on a sector and
		// cover whole sectors.
		nbd.open(args[0], false, false, false, true);
		nbd.setSectorSize(512);
		BadBlockEmulator bbe = new BadBlockEmulator(nbd);
		try (Reader list = new FileReader(args[1])) {
			bbe.loadList(list);
		}

		byte[] sector = new byte[512];
		// Bytes after the last whole sector are never read, so a 1000-byte image counts as one
		// sector.
		long sectors = bbe.length() / 512;
		long good = 0;
		ArrayList<BlockRange> bad = new ArrayList<BlockRange>();
		for (long s = 0; s < sectors; s++) {
			bbe.seek(s * 512);
			try {
				IOUtil.readFully(bbe, sector);
				good++;
			} catch (BadBlockEmulator.BadBlockException e) {
				// Each failure is stored as a one-sector range. Coalescing then joins neighbours,
				// so bad sectors 5 and 6 print as "5 2".
				bad.add(new BlockRange(s, 1));
			}
		}
		bbe.close();

		BlockRange.coalesce(bad);
		System.out.println("Good sectors: " + good);
		System.out.println("Bad sectors:");
		BlockRange.writeList(bad, new OutputStreamWriter(System.out));
	}
}
