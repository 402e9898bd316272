import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// API-level class for a mount.
// Encapsulates all commands and data necessary to communicate with a mount over a serial port.

public class mount {

    String serialNumber; // the mount's serial number
    String swVersion;    // the current (running) software version
    String VersionBase; // everything before the type/major/minor
    int VersionMajor;   // the base software version major number of the firmware
    int VersionMinor;   // the software version minor number of the firmware
    char VersionType; // the software type of the firmware
    String raCoord;      // right ascension coordinate
    String decCoord;     // declination coordinate
    int ethLink;         // status of ethernet link at last poll
    String ethIP;        // the assigned IP address
    int dhcp_mode;       // the DHCP mode (1 = DHCP, 0 = static)
    String ethMAC;       // the MAC address of the ethernet hardware
    String ethHostname;  // the name of this device on the network
    String ethDefIP;     // the default IP address if DHCP & AutoIP fail
    String ethDefMask;   // the default mask if DHCP & AutoIP fail
    String ethDefGate;   // the default gateway if DHCP & AutoIP fail
    String ethMask;      // the assigned netmask
    int    WiFiMode;     // the current WiFi mode (0 = disabled, 1 = station, 2 = AP)
    String WiFiMAC;      // the station-mode MAC address of the WiFI hardware
    String WiFiCountry;  // the WiFi country code
    String WiFiHostname; // the name of this device on the network
    String WiFiVersion;  // the version of the Wi-Fi adapter
    int WiFiInitialized; // whether the Wi-Fi adapter has been initialized fully
    int WiFiReady;       // whether the Wi-Fi connection is ready
    String apIP;         // the Access Point's IP address
    String apSSID;       // the Access Point's SSID
    String apPass;       // the Access Point's password
    int apChannel;       // the radio channel to use
    int apSecurity;      // the security type
    String staIP;        // the station-mode IP address
    String staSSID;      // the station-mode SSID
    String staPass;      // the station-mode password (hidden)
    int staSecurity;     // the station-mode security type
    int staDefault;      // station-mode default SSID flag
    String staRSSI;      // the station-mode signal strength
    String staNetmask;   // the station-mode active network's netmask
    int featureMask;     // mount CNTL flags
    int Rgain;           // RA servo gain
    int Dgain;           // Dec servo gain
    int personality;     // the mount personality
    SerialPort UnitPort; // the SerialPort reference
    String PortName;     // the name of the serial port (i.e. COM5)
    int unitBaud;        // the unit's operating baud rate
    int unitParity;      // the unit's operating parity (one of SerialPort.NoParity, EvenParity or OddParity)
    boolean connected = false;    // is the mount connected?
    boolean LoadMode = false;     // set to true when mount is in Load mode
    OutputStream outStream;
    InputStream inStream;
    int rxTimeout;          // the Binary-mode response timeout in ms
    String updateLink = null; // a location for the update URL
    private int index = 0;      // use this as the starting point for query AddCmds

    // indices into the reply of the queries
    private int VCMD;
    private int GR;
    private int GD;
    private int G_CNTL_N;
    private int G_CNTL_E;
    private int G_CNTL_S;
    private int ICp;
    private int ICD;
    private int ICM;
    private int ICH;
    private int ICP;
    private int ICN;
    private int ICG;
    private int ICn;
    private int ICI; // Ethernet link status
    private int IWV; // Wi-Fi adapter version
    private int IWI; // Wi-Fi adapter initialized flag
    private int IWR; // WiFi connection status ready
    private int IAS; // the Access Point's SSID
    private int IAK; // the Access Point's password
    private int IAE; // the Access Point's security type
    private int IAC; // the Access Point's channel
    private int IAp; // the Access Point's IP address
    private int ISS; // the station-mode SSID
    private int ISE; // the station-mode security type
    private int ISp; // the station-mode IP address
    private int ISn; // the station-mode netmask
    private int ISD; // the station-mode "default" SSID flag
    private int IWO; // the Wi-FI interface mode
    private int IWH; // the Wi-Fi hostname
    private int IWM; // the Wi-Fi MAC address
    private int IWC; // the Wi-Fi country code
    private int RGAIN;
    private int DGAIN;

    public mount(SerialPort port) // constructor
    {
        UnitPort = port;
        String desc = port.getDescriptivePortName();
        int pStart = desc.lastIndexOf('(');
        int pEnd = desc.lastIndexOf(')');
        if ((pStart >= pEnd) || (pStart < 0))
            PortName = desc;
        else
            PortName = desc.substring(desc.lastIndexOf('(') + 1, desc.lastIndexOf(')'));
    }

    public void Connect(int baudRate, int Parity, int timeout) {
        if (!connected) {
            rxTimeout = timeout;
            unitBaud = baudRate;
            unitParity = Parity;
            if (!UnitPort.isOpen()) {
                UnitPort.openPort();
                UnitPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, timeout, 100);
                UnitPort.setComPortParameters(baudRate, 8, 1, Parity);
                UnitPort.setFlowControl(0);
            }
            outStream = UnitPort.getOutputStream();
            inStream = UnitPort.getInputStream();
        }
    }

    public void Disconnect() {
        UnitPort.closePort();
        connected = false;
    }

    // Firmware 1.4 and later answers the newer queries (link status, Wi-Fi version, default SSID).
    public boolean Version14OrLater() {
        return VersionMajor > 1 || (VersionMajor == 1 && VersionMinor > 3);
    }

    public StringBuffer MountString() {
        return new StringBuffer("S/N " + serialNumber + " on " + PortName);
    }

    // helper function to build cmdString
    public int AddCmd(StringBuilder cmdString, String NextCmd, int index) {
        cmdString.append(NextCmd);
        index++;
        return (index-1);
    }

    // get the general unit data
    private String GetUnitQuery() {
        StringBuilder query = new StringBuilder(128);

        AddCmd(query, "#", 0);  // sync
        index = 0;
        VCMD = AddCmd(query, ":V#", index++);
        GR = AddCmd(query, ":GR#", index++);
        GD = AddCmd(query, ":GD#", index++);
        G_CNTL_E = AddCmd(query, ":G\u0005#", index++);  // ":G^E#"
        G_CNTL_N = AddCmd(query, ":G\u000e#", index++);  // ":G^N#"

        return query.toString();
    }
    public static int[] getVersionParts(String[] versionData) {
        int[] versionInts = new int[2]; //0: major, 1: minor
        if (versionData.length < 3) {
            versionInts[0] = 0;
            versionInts[1] = 0;
        } else {
            //keep only the digits of versionData[1] (major) and versionData[2] (minor)
            versionData[1] = versionData[1].replaceAll("[^\\d]", " ");
            versionData[1] = versionData[1].trim();
            versionData[2] = versionData[2].replaceAll("[^\\d]", " ");
            versionData[2] = versionData[2].trim();
            //parse both parts to int
            versionInts[0] = Integer.parseInt(versionData[1]);
            versionInts[1] = Integer.parseInt(versionData[2]);
        }
        return(versionInts);
    }

    // request and record unit data
    public boolean UpdateUnitData() throws Exception {
        String in_data = GetResponse(GetUnitQuery());
        String[] UnitData;
        if (in_data != null) {
            UnitData = in_data.split("#", 20);
            if (UnitData.length > G_CNTL_E + 1) {
                swVersion = UnitData[VCMD];
                raCoord = UnitData[GR];
                decCoord = UnitData[GD];
                featureMask = Integer.parseInt(UnitData[G_CNTL_E]);
                if (UnitData.length > G_CNTL_N + 1)
                    serialNumber = UnitData[G_CNTL_N];
                else
                    serialNumber = "unknown";
                connected = true;
                String[] VersionData = swVersion.split("-", 20);
                VersionBase = VersionData[0];
                if (VersionData.length >= 3) {
                    VersionType = VersionData[1].charAt(0);
                }
                int[] versionParts = getVersionParts(VersionData);
                VersionMajor = versionParts[0];
                VersionMinor = versionParts[1];
                LoadMode = false;
            }
            else {
                UnitData = in_data.split("=", 20);
                if (UnitData.length > 15) {
                    setDLmode();
                    in_data = GetResponse("1");
                } else if (in_data.startsWith("CCC", 1)) {  // Double Click mode
                    setDLmode();
                } else if (in_data.startsWith("\u0015\u0015\u0015", 1)) {  // ^U ^U ^U in mode 3
                    setDLmode();
                    in_data = GetResponse("a");
                }
                else {  // not getting the expected response
                    connected = false;
                    return (false);
                }
            }
        }
        else {  // got a null response
            connected = false;
            return (false);
        }
        return (true);
    }

    // get ethernet config data
    private String GetEthQuery() {
        StringBuilder query = new StringBuilder(512);

        AddCmd(query, "#", 0);  // sync
        int index = 0;
        ICp = AddCmd(query, ":ICp#", index++);  // DHCP assigned IP address
        ICD = AddCmd(query, ":ICD#", index++);  // DHCP mode.  1 means DHCP
        ICM = AddCmd(query, ":ICM#", index++);  // MAC address of Ethernet hardware
        ICH = AddCmd(query, ":ICH#", index++);  // hostname
        ICP = AddCmd(query, ":ICP#", index++);  // default IP address (DHCP and AutoIP failure)
        ICN = AddCmd(query, ":ICN#", index++);  // default netmask (DHCP and AutoIP failure)
        ICG = AddCmd(query, ":ICG#", index++);  // default gateway (DHCP and AutoIP failure)
        ICn = AddCmd(query, ":ICn#", index++);  // current DHCP-assigned netmask
        ICI = AddCmd(query, ":ICI#", index++);  // link status

        return query.toString();
    }

    // request and record ethernet data
    public boolean UpdateEthData() throws Exception {
        String[] UnitData;
        String in_data = GetResponse(GetEthQuery());
        if (in_data != null) {
            UnitData = in_data.split("#", 20);
            if (UnitData.length > (Version14OrLater() ? ICI : ICn)) {
                ethIP = UnitData[ICp];                          // :ICp#
                dhcp_mode = Integer.parseInt(UnitData[ICD]);    // :ICD#
                ethMAC = UnitData[ICM];                         // :ICM#
                ethHostname = UnitData[ICH];                    // :ICH#
                ethDefIP = UnitData[ICP];                       // :ICP#
                ethDefMask = UnitData[ICN];                     // :ICN#
                ethDefGate = UnitData[ICG];                     // :ICG#
                ethMask = UnitData[ICn];                        // :ICn#
                if (Version14OrLater()) // get some 1.4 data if it exists
                    ethLink = Integer.parseInt(UnitData[ICI]);
                connected = true;
                return (true);
            }
        }
        connected = false;  // no usable response
        return (false);
    }
    // get WiFi config data
    private String GetWiFiQuery() {
        StringBuilder query = new StringBuilder(512);

        AddCmd(query, "#", 0);  // sync
        int index = 0;
        IWO = AddCmd(query, ":IWO#", index++);  // configured WiFi mode (0 = none, 1 = station, 2 = AP)
        IWH = AddCmd(query, ":IWH#", index++);  // hostname
        IWM = AddCmd(query, ":IWM#", index++);  // MAC address of WiFi station interface
        IWC = AddCmd(query, ":IWC#", index++);  // country code
        IWI = AddCmd(query, ":IWI#", index++);  // WiFi adapter initialized
        IWR = AddCmd(query, ":IWR#", index++);  // WiFi connection is ready
        IWV = AddCmd(query, ":IWV#", index++);  // WiFi Adapter Version

        return query.toString();
    }

    // request and record WiFi data
    public boolean UpdateWiFiData() throws Exception {
        String[] UnitData;
        String in_data = GetResponse(GetWiFiQuery());
        if (in_data != null) {
            UnitData = in_data.split("#", 20);
            if (UnitData.length > (Version14OrLater() ? IWV : IWC)) {
                WiFiMode = Integer.parseInt(UnitData[IWO]);     // :IWO#
                WiFiMAC = UnitData[IWM];                        // :IWM#
                WiFiCountry = UnitData[IWC];                    // :IWC#
                WiFiHostname = UnitData[IWH];                   // :IWH#
                if (Version14OrLater()) {
                    WiFiVersion = UnitData[IWV];                // :IWV#
                    WiFiInitialized = Integer.parseInt(UnitData[IWI]);  // :IWI#
                    WiFiReady = Integer.parseInt(UnitData[IWR]);    // :IWR#
                }
                connected = true;
                return (true);
            }
        }
        connected = false;  // no usable response
        return (false);
    }

    // get Access Point data
    private String GetAPquery() {
        StringBuilder query = new StringBuilder(512);

        AddCmd(query, "#", 0);  // sync
        int index = 0;
        IAS = AddCmd(query, ":IAS#", index++);  // SSID name
        IAK = AddCmd(query, ":IAK#", index++);  // password
        IAE = AddCmd(query, ":IAE#", index++);  // security type
        IAC = AddCmd(query, ":IAC#", index++);  // channel
        IAp = AddCmd(query, ":IAp#", index++);  // Access Point IP address

        return query.toString();
    }

    // request and record Access Point data
    public boolean UpdateAPdata() throws Exception {
        String[] UnitData;
        String in_data = GetResponse(GetAPquery());
        if (in_data != null) {
            UnitData = in_data.split("#", 20);
            if (UnitData.length > IAp) {
                apSSID = UnitData[IAS];                     // :IAS#
                apPass = UnitData[IAK];                     // :IAK#
                apSecurity = Integer.parseInt(UnitData[IAE]);           // :IAE#
                apChannel = Integer.parseInt(UnitData[IAC]);            // :IAC#
                apIP = UnitData[IAp];                                   // :IAp#
                connected = true;
                return (true);
            }
        }
        connected = false;  // no usable response
        return (false);
    }
    // get Station-Mode data
    private String GetSTAquery() {
        StringBuilder query = new StringBuilder(512);

        AddCmd(query, "#", 0);  // sync
        int index = 0;
        ISS = AddCmd(query, ":ISS#", index++);  // SSID name
        ISE = AddCmd(query, ":ISE#", index++);  // security type
        ISp = AddCmd(query, ":ISp#", index++);  // IP address
        ISn = AddCmd(query, ":ISn#", index++);  // netmask
        ISD = AddCmd(query, ":ISD#", index++);  // default SSID flag

        return query.toString();
    }

    // request and record Station-Mode data
    public boolean UpdateSTAdata() throws Exception {
        String[] UnitData;
        String in_data = GetResponse(GetSTAquery());
        if (in_data != null) {
            UnitData = in_data.split("#", 20);
            if (UnitData.length > (Version14OrLater() ? ISD : ISn)) {
                staSSID = UnitData[ISS];                    // :ISS#
                staSecurity = Integer.parseInt(UnitData[ISE]);      // :ISE#
                staIP = UnitData[ISp];                              // :ISp#
                staNetmask = UnitData[ISn];                         // :ISn#
                if (Version14OrLater()) // get some 1.4 data if it exists
                    staDefault = Integer.parseInt(UnitData[ISD]);   // :ISD#
                connected = true;
                return (true);
            }
        }
        connected = false;  // no usable response
        return (false);
    }

    // get the encoder/drive-related data and personality
    private String GetEncQuery() {
        StringBuilder query = new StringBuilder(512);

        AddCmd(query, "#", 0);  // sync
        int index = 0;
        G_CNTL_E = AddCmd(query, ":G_E#", index++);  // flags
        G_CNTL_S = AddCmd(query, ":G_S#", index++);  // personality
        RGAIN = AddCmd(query, "$RA#", index++);  // RA servo gain
        DGAIN = AddCmd(query, "$DA#", index++);  // Dec servo gain

        return query.toString();
    }

    // request and record encoder-related data
    public boolean UpdateEncoderData() {
        String[] UnitData;
        String in_data = GetResponse(GetEncQuery());
        if (in_data != null) {
            UnitData = in_data.split("#", 20);
            if (UnitData.length > DGAIN) {
                featureMask = Integer.parseInt(UnitData[G_CNTL_E]);   //0 :G_E#
                personality = Integer.parseInt(UnitData[G_CNTL_S]);   //1 :G_S#
                Rgain = Integer.parseInt(UnitData[RGAIN]);  //2 $RA#
                Dgain = Integer.parseInt(UnitData[DGAIN]);  //3 $DA#
                connected = true;
                return (true);
            }
        }
        connected = false;
        return (false);
    }

    public void increaseBaud(int baudRate, int Parity, int timeout) {
        GetResponse("#:SB" + Integer.toString(baudRate) + "#");
        shortSleep(100);
        Disconnect(); // close and...
        Connect(baudRate, Parity, timeout); // re-open with new baud
    }

    public void decreaseBaud(int baudRate, int Parity, int timeout) {
        GetResponse("#:SB" + Integer.toString(baudRate) + "#");
        shortSleep(100);
        Disconnect(); // close and...
        Connect(baudRate, Parity, timeout); // re-open with new baud
    }

    // utility functions

    public void SendCmd(String cmd) {
        if ((cmd == null) || (inStream == null) || (outStream == null) || (cmd.length() <= 0))
        {
            // do nothing
        }
        else {
            byte[] sendData = cmd.getBytes();
            try {
                outStream.write(sendData);
            } catch (IOException e) {
                ;
            }
        }
    }

    public String GetResponse(String cmd) {  // sends cmd, waits for response, and returns it

        String SingleReply = "";

        UnitPort.removeDataListener();

        if ((cmd == null) || (inStream == null) || (outStream == null)) {
            return("");     // need a valid command, in and out streams
        }
        if (cmd.length() > 0) {
            byte[] sendData = cmd.getBytes();
            try {
                int BytesReceived;
                if ((BytesReceived = inStream.available()) > 0)  {
                    inStream.skip(BytesReceived); // discard whatever might be in the input buffer
                }
                outStream.write(sendData);
            } catch (IOException e) {
                ;
            }
        }

        // read the reply into an array of bytes (in case it's binary)

        int BytesReceived = 0;
        byte[] receiveData = new byte[1024];
        long end = 0;
        long begin = System.currentTimeMillis();
        try {
            while (((end - begin) < rxTimeout) && (BytesReceived < 1024)) {  // we use this for long (Binary mode) timeouts
                shortSleep(10);
                end = System.currentTimeMillis();
                while ((inStream.available() > 0) && (BytesReceived < 1024)) {   // retrieve whatever bytes are waiting
                    receiveData[BytesReceived++] = (byte) inStream.read(); // put the byte in the array and advance the counter
                }
            }
        } catch (IOException e) {
            BytesReceived = 0;  // a broken reply counts as none
        }

        // Put the received bytes in a string and return it, one char per byte
        if (BytesReceived > 0) {
            SingleReply = new String(receiveData, StandardCharsets.ISO_8859_1);
            SingleReply = SingleReply.substring(0, BytesReceived);
        } else {
            SingleReply = "Timeout";
        }

        return (SingleReply);
    }

    public void flush() throws IOException {
        int BytesReceived;
        if ((BytesReceived = inStream.available()) > 0)  {
            inStream.skip(BytesReceived); // discard whatever might be in the input buffer
        }
    }

    public void shortSleep(int delay)
    {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException x) {
            ;
        }
    }

    private void setDLmode() {
        LoadMode = true;
        serialNumber = "(unknown)";
        swVersion = "(unknown)";
        VersionMajor = 1;
        VersionMinor = 0;
    }

}
