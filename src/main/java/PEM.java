public class PEM
{
    /**
     * Number of PEM entries, one byte each, at the start of the NVM image.
     */
    final static int pemSize = 970;
    
    public static void smooth(byte[] data) // nudges entries until the curve sums to zero
    {
        int sum = 0;
        int i;
        for(i=0; i<pemSize; i++) sum+=data[i];
        if(sum==0) return;
        // The step spreads the corrections evenly. For example, sum 4 gives k = 194 and adjusts
        // entries 194, 388, 582 and 776.
        int k = pemSize/(Math.abs(sum)+1);
        for(i=k; (sum!=0)&&(i<pemSize); i+=k)
        {
            if(sum<0)
            {
                data[i]--;
                sum++;
            }
            else
            {
                data[i]++;
                sum--;
            }
        }
        // Clears the six bytes after the curve, so data must hold at least 976 bytes.
        for(i=pemSize; i<976; i++) data[i]=0;
    }
    /**
     * Inverse of Rotate: entry (i+pos)%pemSize moves back to i. pos must not be negative, or the index
     * drops below zero.
     */
    public static void unRotate(byte[] data, int pos)
    {
        int i,j = 0;
        byte[] newData =  new byte [pemSize];
        for(i=0; i<pemSize; i++)
        {
            j = (i+pos)%pemSize;
            newData[i] = data[j];
        }
        for(i=0; i<pemSize; i++) data[i] = newData[i];
    }
    /**
     * Moves entry i to (i+pos)%pemSize. For example, pos 5 puts entry 0 at 5 and entry 969 at 4.
     */
    public static void Rotate(byte[] data, int pos)
    {
        int i,j = 0;
        byte[] newData = new byte [pemSize];
        for(i=0; i<pemSize; i++)
        {
            j = (i+pos)%pemSize;
            newData[j] = data[i];
        }
        for(i=0; i<pemSize; i++) data[i] = newData[i];
    }
}
