/*
 * Filled by ToolUtil.getLaserInfoFromString from one angle-bracketed report, and NettyClient
 * stores it in Constants.currentLaserInfo. Each field holds raw text from the report. A field the
 * report lacks stays null.
 */
package evbenor.com.mkslaser.Models;

/**
 * The machine state parsed from one status report: "IDLE", "PRINTING" or "PAUSE", position,
 * laser power, feed/spindle overrides and the running file with its progress.
 */
public class LaserInfo {
    /**
     * Stays null when the state word contains none of idle, jog, run or hold, for example on an
     * alarm.
     */
    private String status;
    private String xPos;
    private String yPos;
    /**
     * The second FS value, for example "500" from "FS:1000,500".
     */
    private String power;
    /**
     * printingSpeed is Ov's first value and printingPower its third, for example 100 and 80 from
     * "Ov:100,100,80".
     */
    private String printingSpeed;
    private String printingPower;
    private String printName;
    /**
     * SD's first value as sent, for example "45.00"; printName is the part of its second value
     * after the last "/".
     */
    private String progress;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getxPos() {
        return xPos;
    }

    public void setxPos(String xPos) {
        this.xPos = xPos;
    }

    public String getyPos() {
        return yPos;
    }

    public void setyPos(String yPos) {
        this.yPos = yPos;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getPrintingSpeed() {
        return printingSpeed;
    }

    public void setPrintingSpeed(String printingSpeed) {
        this.printingSpeed = printingSpeed;
    }

    public String getPrintingPower() {
        return printingPower;
    }

    public void setPrintingPower(String printingPower) {
        this.printingPower = printingPower;
    }

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
