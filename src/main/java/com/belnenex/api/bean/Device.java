/*
 * A value object for one receiver. Ports are kept as the strings they arrive in, and only the name
 * can change after construction.
 */
package com.belnenex.api.bean;

/**
 * One receiver: its name, address, control and host ports, serial and MAC text. A device known
 * only by its address (NFC) gets the default ports.
 */
public class Device {
    public static final String DEFAULT_PORT = "8121";
    public static final String DEFAULT_HOST_PORT = "25123";
    private String name;
    private String ipAddress;
    private String port;
    private String hostPort;
    private String serial;
    private String macAddress;

    public Device(String ip) {
        // The name is empty, and the serial and MAC texts are the same fixed ones DeviceManager
        // passes.
        this("", ip, DEFAULT_PORT, DEFAULT_HOST_PORT, "sn=0x0000", "02000000000000");
    }

    public Device(String name, String ip, String port, String hostPort, String serial, String macAddress) {
        this.name = name;
        this.ipAddress = ip;
        this.port = port;
        this.hostPort = hostPort;
        this.serial = serial;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPort() {
        return port;
    }

    public String getHostPort() {
        return hostPort;
    }

    @Override
    public String toString() {
        // The serial text is printed as it stands, after hostPort, with no key in front of it.
        return "Device{name=" + name + ", ip=" + ipAddress + ", port=" + port + ", hostPort=" + hostPort
                + ", " + serial + ", mac=" + macAddress + "}";
    }
}
