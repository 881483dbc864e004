import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class artEncoder {

	public static void main(String[] args) throws IOException {
		String oldArtPath = "";
		String newArtPath = "";
		String inputFolder = "";
		
		if(args.length < 3){
			System.out.println("Usage: artEncoder.jar inputFolder oldArtFile newArtFile");
			System.exit(1);
		} else {
			inputFolder = args[0] + "/";
			oldArtPath = args[1];
			newArtPath = args[2];
		}
		
		RandomAccessFile oldArtFile = new RandomAccessFile(oldArtPath, "r");
		RandomAccessFile newArtFile = new RandomAccessFile(newArtPath, "rw");
		//Writes Graphics Resource Header
		newArtFile.writeShort(Short.reverseBytes((short) 1));
		newArtFile.writeShort(Short.reverseBytes((short) 209));
		newArtFile.writeInt(Integer.reverseBytes(4320));
		
		int entryOffset = 0;
		int numOfFiles = 209;
		int offset = 0;
		int bytePadding = 0;
		//Lists the files in the input folder (result unused)
		File artFolder = new File(inputFolder);

		artFolder.listFiles();
		
		//Writes graphic offset list
		for(int i = 0; i < numOfFiles; i++){
			newArtFile.seek(8 + (4*i));
			// Entry i of the index table starts at 856 + 16*i: 8 header bytes, 209 four-byte
			// offsets ending at 844, then the 12 bytes copied below. Entry 2 is at 888.
			newArtFile.writeInt(Integer.reverseBytes(856 + (16 * i)));
		}
		
		//Copies three integers from the old file
		oldArtFile.seek(844); //Sets reader position past header and graphics offset list
		// The offset loop leaves the write pointer at 844, so these ints land right after the
		// offset list, copied as raw bytes with no byte swap.
		newArtFile.writeInt(oldArtFile.readInt());
		newArtFile.writeInt(oldArtFile.readInt());
		newArtFile.writeInt(oldArtFile.readInt());

		//Gets length of each file and the offsets of the files
		for(int j = 0; j < numOfFiles; j++){
			RandomAccessFile readerFile;

			// This index-to-extension mapping must match the one in the writing loop, or sizes and
			// data disagree.
			if((j >= 0 && j <= 104) || j == 198){
				readerFile = new RandomAccessFile(inputFolder + j + ".png", "r");
			} else if((j >= 105 && j <= 174) || (j >= 185 && j <= 193) || j == 195 || j == 197 || (j >= 200 && j <= 208)) {
				readerFile = new RandomAccessFile(inputFolder + j + ".pdf", "r");
			} else {
				readerFile = new RandomAccessFile(inputFolder + j + ".tiff", "r");
			}
	
			int size = (int) readerFile.length();
			readerFile.close();
			
			//Reads name from old file
			oldArtFile.seek(8 + (4*j));
			entryOffset = Integer.reverseBytes(oldArtFile.readInt());

			oldArtFile.seek(entryOffset);
			// Copies the 8-byte name at the start of the old file's entry j.
			newArtFile.writeLong(oldArtFile.readLong());
				
			//Writes current files size
			newArtFile.writeInt(Integer.reverseBytes(size));

			if(j == 0){
				//If first file start at offset of 0
				newArtFile.writeInt(Integer.reverseBytes(0));
				if(size % 4 == 0){
					offset = offset + size;
				} else{
					// Data is aligned to 4 bytes: a 10-byte file gets 2 padding bytes, so the next
					// file starts 12 bytes later.
					bytePadding = 4 - size % 4;
					offset = offset + size + bytePadding;
				}
			} else {
				newArtFile.writeInt(Integer.reverseBytes(offset));
				if(size % 4 == 0){
					offset = offset + size;
				}
				else {
					bytePadding = 4 - size % 4;
					offset = offset + size + bytePadding;
				}
			}
		}
		
		offset = 0;
		
		//Writes in the files
		for(int k = 0; k < numOfFiles; k++){
			RandomAccessFile readerFile;
			
			if((k >= 0 && k <= 104) || k == 198){
				readerFile = new RandomAccessFile(inputFolder + k + ".png", "r");
			} else if((k >= 105 && k <= 174) || (k >= 185 && k <= 193) || k == 195 || k == 197 || (k >= 200 && k <= 208)) {
				readerFile = new RandomAccessFile(inputFolder + k + ".pdf", "r");
			} else {
				readerFile = new RandomAccessFile(inputFolder + k + ".tiff", "r");
				}
		
			int size = (int) readerFile.length();
			newArtFile.seek(8 + (4*k));
			entryOffset = Integer.reverseBytes(newArtFile.readInt());
			
			//Skips newArtFile past name and size
			newArtFile.seek(entryOffset);
			newArtFile.readDouble();
			newArtFile.readInt();

			//Move to current graphics offset
			newArtFile.seek(Integer.reverseBytes(newArtFile.readInt()) + 4320);

			//Writes file
			byte[] fileData = new byte[size];
			readerFile.read(fileData);
			readerFile.close();
			newArtFile.write(fileData);
			
			if(size % 4 == 0){
				bytePadding = 0;
			} else{
				bytePadding = 4 - size % 4;
			}
			
			// This padding must match what the first loop added to offset, or later files land
			// away from where their entries point.
			for(int c = 0; c < bytePadding; c++){
				newArtFile.writeByte(0);
			}
		}
		oldArtFile.close();
		newArtFile.close();
		System.out.println("SArtFile.bin has been made, Backup old SArtFile.bin and replace it with the new one");
	}
}
