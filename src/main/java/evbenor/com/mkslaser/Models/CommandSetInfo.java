/*
 * A plain holder that a screen fills with an option and the values that option needs, then passes
 * to engraveUtils.string2Command, which reads only the fields its option uses. Every value stays a
 * string until that point. The override cases parse the asked percent as a float, and an empty or
 * null current percent counts as 100.
 */
package evbenor.com.mkslaser.Models;

/**
 * One command request for engraveUtils.string2Command: the option names the command, the other
 * fields carry its values (jog speed/distance, file name, asked and current override percents).
 */
public class CommandSetInfo {
    private String option;
    private String printFileName;
    /**
     * Serves two options: the F feed value of a jog, and the asked feed override percent for
     * "workSpeed".
     */
    private String speed;
    private String distance;
    private String power;
    /**
     * Current override percents, the starting point from which the realtime step characters are
     * counted.
     */
    private String currentPower;
    private String currentSpeed;

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getPrintFileName() {
        return printFileName;
    }

    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getCurrentPower() {
        return currentPower;
    }

    public void setCurrentPower(String currentPower) {
        this.currentPower = currentPower;
    }

    public String getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(String currentSpeed) {
        this.currentSpeed = currentSpeed;
    }
}
