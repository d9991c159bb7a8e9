package com.callebex.security.Update.Tool;

/**
 * Standard reflected CRC-32: "123456789" gives 0xCBF43926, and an empty array gives 0 because no
 * byte is processed.
 */
public class CheckCRC
{
	/*
	 * computeCrc() This function computes new checksum
	 * 
	 * ARGUMENTS:
	 *   byte[] data - byte array of data to be checksummed
	 *   int bLoop            - not used
     *                 
     * RETURN VALUE:
     *   The checksum value.
	 */
	public int computeCrc(byte[] data, int bLoop)
    {
    	int iSize = data.length;
    	
        int i = 0;
        int j = 0;
        
        int XAndValue = 0xEDB88320;
        int iCrc = 0xFFFFFFFF;//crc reg
        int iTempCrc = 0;

        int index = 0;

        while(i < iSize && j < iSize)
        {
            int tmp = data[index];
            index++;

            i++;	
            j++;	//counter
            // tmp carries the byte's sign extension, but the 0xFF mask drops those high bits, so
            // only the low 8 bits are mixed in.
            iTempCrc = 0xFF & (iCrc ^ tmp);

            int k = 0;
            while (k < 8)
            {
                if((iTempCrc & 1) == 0x01)
                {
                    iTempCrc = ((iTempCrc >>> 1) ^ XAndValue);
                }
                else
                {
                    iTempCrc = iTempCrc >>> 1;
                }
                k++;
            }
            iCrc = iCrc >>> 8;
            iCrc = iCrc ^ iTempCrc;
        }
        
        return ~iCrc;
    }

 
}
