package com.calvitra.alarm;

import com.calvitra.dbcp.ActivePropertiesReader;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends each raised alarm as one mail through the SMTP server named in active.properties
 * (Alarm.SMTPHost, Alarm.SMTPPort, Alarm.From and Alarm.To, a comma-separated list).
 */
public class AlarmGeneratorUtil {

    private static final AlarmGeneratorUtil alarmGeneratorUtil = new AlarmGeneratorUtil();
    private final Logger log4jlogger = Logger.getLogger("AlarmGeneratorUtil");
    private Session session;

    private AlarmGeneratorUtil() {
    }

    public static AlarmGeneratorUtil getInstance() {
        return alarmGeneratorUtil;
    }

    /**
     * Reads the mail settings; the server id and tenant groups only go to the log.
     */
    public void init(int serverId, List<Integer> tenantGroups) {
        ActivePropertiesReader activePropertiesReader = ActivePropertiesReader.getInstance();
        Properties props = new Properties();
        props.put("mail.smtp.host", activePropertiesReader.getProperty("Alarm.SMTPHost", "localhost"));
        props.put("mail.smtp.port", activePropertiesReader.getProperty("Alarm.SMTPPort", "25"));
        session = Session.getInstance(props);
        log4jlogger.debug("AlarmGeneratorUtil initialized for server " + serverId + ", tenant groups " + tenantGroups);
    }

    /**
     * Mails the alarm: its name as the subject, its description as an HTML body.
     */
    public void raiseAlarm(Alarm alarm) throws MessagingException {
        ActivePropertiesReader activePropertiesReader = ActivePropertiesReader.getInstance();
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(activePropertiesReader.getProperty("Alarm.From")));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(activePropertiesReader.getProperty("Alarm.To")));
        message.setSubject(alarm.getName());
        message.setContent(alarm.getDescription(), "text/html; charset=UTF-8");
        Transport.send(message);
        log4jlogger.info("Alarm " + alarm.getName() + " mailed to " + activePropertiesReader.getProperty("Alarm.To"));
    }
}
