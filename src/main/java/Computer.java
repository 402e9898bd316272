/*
 * Collects the host's non-loopback IPv4 addresses when constructed, with each one's netmask and
 * subnet, in three parallel lists indexed alike. It then answers whether a given address and mask
 * share a subnet with any of them. Addresses stay dotted strings and become 32-bit ints through
 * IPtoInt for the mask arithmetic.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class Computer {
  public LinkedList<String> IPaddresses = new LinkedList<String>();
  public LinkedList<String> NetMasks = new LinkedList<String>();
  public LinkedList<String> SubNets = new LinkedList<String>();

  public Computer() {
    try {
      Enumeration<NetworkInterface> en;
      en = NetworkInterface.getNetworkInterfaces();
      while(en.hasMoreElements()) {
        NetworkInterface ni = en.nextElement();
        AddToLists(ni);
        Enumeration<NetworkInterface> subIfs = ni.getSubInterfaces();
        while(subIfs.hasMoreElements()) {
          NetworkInterface subIf = subIfs.nextElement();
          AddToLists(subIf);
        }
      }
    } catch (Exception e) {
      // Any failure while enumerating ends the scan, keeping whatever addresses were already
      // collected.
      return;
    }
  }

  private void AddToLists(NetworkInterface ni) {
    List<InterfaceAddress> list = ni.getInterfaceAddresses();
    for (Iterator<InterfaceAddress> iterator = list.iterator(); iterator.hasNext();){
      InterfaceAddress ia = iterator.next();
      InetAddress IPaddress = ia.getAddress();
      short PrefixLength = ia.getNetworkPrefixLength();
      // The four-byte check guarantees that later IPtoInt calls on this address see four dotted
      // fields.
      if(IPaddress == null || IPaddress.isLoopbackAddress() || !isIPv4(IPaddress)) continue;
      String NewIPadr = IPaddress.getHostAddress();
      IPaddresses.add(NewIPadr);
      String NewMask = getIPv4LocalNetMask(PrefixLength);
      NetMasks.add(NewMask);
      SubNets.add(GetSubnet(NewIPadr,NewMask));
    }
  }

  public boolean isReachable(String IPadr, String NMadr) {
    int mountIP  = IPtoInt(IPadr);
    int mountMask = IPtoInt(NMadr);
    for(int i=0; i<IPaddresses.size(); i++) {
      int PCip   = IPtoInt(IPaddresses.get(i));
      int PCmask = IPtoInt(NetMasks.get(i));
      int mask = Math.min(PCmask,mountMask);
      if((PCip & mask) == (mountIP & mask)) return true;
    }
    return false;
  }

  public boolean TryPing(String IPadr) throws IOException{
    InetAddress unitIP = InetAddress.getByName(IPadr);
    // Waits up to 5000 ms; getByName also accepts a host name and resolves it first.
    if(unitIP.isReachable(5000)) return true;
    return false;
  }

  private static boolean isIPv4 (InetAddress ia) {
    byte[] address = ia.getAddress();
    if(address.length == 4) return true;
    return false;
  }
  
  public String GetSubnet(String IPv4adr,String Netmask){
    int IPbits = IPtoInt(IPv4adr);
    int maskBits = IPtoInt(Netmask);
    int Subnet = (IPbits & maskBits);
    String maskString = 
        Integer.toString( (Subnet>>24) & 0xff) + "." +
        Integer.toString( (Subnet>>16) & 0xff) + "." +
        Integer.toString( (Subnet>> 8) & 0xff) + "." +
        Integer.toString( Subnet & 0xff) ;
      return maskString;
  }
  
  public int IPtoInt(String IPv4adr){
    String delimiter = ".";
    String[] fields = IPv4adr.split(Pattern.quote(delimiter));
    int retVal = 0;
    if(fields.length == 4){
      // Multiplying wraps for first fields of 128 or more, giving the same bits as shifting would;
      // input without exactly four fields returns 0.
      retVal =  Integer.parseInt(fields[0]) * 0x1000000;
      retVal += Integer.parseInt(fields[1]) * 0x10000;
      retVal += Integer.parseInt(fields[2]) * 0x100;
      retVal += Integer.parseInt(fields[3]);
    }
    return retVal;
  }
  
  private static String getIPv4LocalNetMask (short netPrefix) {
    int shiftby = 0x80000000;         
    // Right-shifting a negative int copies the sign bit, so each pass adds one 1 bit. For example,
    // prefix 24 shifts 23 times, giving 255.255.255.0.
    for (int i = netPrefix-1; i > 0; i--) {
      shiftby=(shiftby>>1);
    }
    String maskString = 
      Integer.toString( (shiftby>>24) & 0xff) + "." +
      Integer.toString( (shiftby>>16) & 0xff) + "." +
      Integer.toString( (shiftby>> 8) & 0xff) + "." +
      Integer.toString( shiftby & 0xff) ;
    return maskString;
  }
}
