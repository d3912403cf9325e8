/*
 * Polls on a fixed interval for pending abnormal-status items of six kinds (job log entries, MSGW
 * jobs, monitored jobs, stack messages, instances and data queues) through lookup methods
 * inherited from ServerAbstract, and alerts operators about them. Each cycle in run replaces all
 * six lists, reloads the operator contacts and renders the lists into one HTML report. When at
 * least one list is non-empty, it emails that report and sends a fixed SMS text to each operator
 * with a contact, then marks every listed item processed. The lists live in fields, so
 * buildMessage and updateProcessed see exactly what run fetched in the same cycle. Delivery
 * settings are read from ConfigMem at each send, so a reloaded configuration applies to the next
 * message.
 */
package com.braledex.hades.services;

import com.servion.service.Data;
import com.servion.service.Send;
import com.servion.service.SmsServiceService;
import com.servion.service.Smse;
import com.servion.service.SmsserviceInterface;
import com.braledex.hades.connectivity.AS400Connectivity;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.ConfigMem;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.objects.DataQueue;
import com.braledex.hades.objects.Instance;
import com.braledex.hades.objects.Job;
import com.braledex.hades.objects.JobLog;
import com.braledex.hades.objects.Operator;
import com.braledex.hades.objects.StackMessage;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.ws.BindingProvider;

public class AlertService extends ServerAbstract{

    /**
     * Opened from the constructor's ip, user and password, and closed with disconnectAll once run
     * leaves its loop.
     */
    private AS400Connectivity as400;
    
    /**
     * Operator contacts, replaced on every cycle by loadOperator before any send; null until the
     * first cycle reaches that call.
     */
    private ArrayList<Operator> oprs;
    /**
     * Items found by the current cycle: each of the six lists is reassigned in run, then read by
     * buildMessage for the report and by updateProcessed for marking.
     */
    private ArrayList<JobLog> aaJobLog = new ArrayList<JobLog>();
    private ArrayList<Job> aaMSGWJobs = new ArrayList<Job>();
    private ArrayList<Job> aaMonJobs = new ArrayList<Job>();
    private ArrayList<StackMessage> aaStckMsg = new ArrayList<StackMessage>();
    private ArrayList<Instance> aaInst = new ArrayList<Instance>();
    private ArrayList<DataQueue> aaDtaq = new ArrayList<DataQueue>();
    
    private ConfigMem configMem;
    
    /**
     * Both values are inserted into the report's "Env:" line.
     */
    private String wsName, wsSNum;
    
    public AlertService(ThreadParentImpl ti, String name, String parent_name, String ip, String user, String password, JDBCConnectionTableImpl jdbc) throws Exception {
        super(ti, name, parent_name, jdbc);
        as400 = new AS400Connectivity(ip, user, password, null, null);
        wsName = InetAddress.getLocalHost().getHostName();
        // Keeps only the part before the first dot, e.g. "app01.dept.local" becomes "app01"; the
        // indexOf > 0 test leaves a name with no dot, or one starting with a dot, unchanged.
        if (wsName.indexOf(".") > 0) wsName = wsName.substring(0, wsName.indexOf("."));
        // getSerialNumber is inherited; trimming keeps surrounding blanks out of the report
        // header.
        wsSNum = getSerialNumber().trim();
        configMem = ConfigMem.getInstance();
    }

    @Override
    public void run() {
        EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
        // isEnd is inherited and only checked between cycles, so a stop request waits for the
        // current cycle to finish, including any marking retries, and then for the sleep.
        while (!isEnd) {
            try {
                //Load pending job log process every 10 seconds
                aaJobLog = getPendingJobLogProcess();
                
                // Each fetch replaces its list; if one throws, the catch below skips the rest of
                // the cycle, so nothing is sent or marked and the next cycle fetches all six
                // again.
                aaMSGWJobs = getPendingMSGWJobProcess();
                
                aaMonJobs = getPendingMonJobProcess();
                
                aaStckMsg = getPendingStckMsgProcess();
                
                aaInst = getPendingInstProcess();
                
                aaDtaq = getPendingDtaqProcess();
                
                //Load operator contact
                loadOperator();
                
                // The report is built every cycle, even when all lists are empty and nothing is
                // sent, and the one string is reused for every operator.
                String msgContent = buildMessage();
                
                // Only this check gates alerting and marking; with six empty lists the cycle just
                // sleeps.
                if(aaJobLog.size()!=0 || aaMSGWJobs.size()!=0 || aaInst.size()!=0 || aaMonJobs.size()!=0 || aaStckMsg.size()!=0 || aaDtaq.size()!=0) {
                    
                    // The two channels are independent: either, both or neither may be enabled,
                    // and the marking below happens whichever ones ran.
                    if(configMem.isEmailAvaible()) {
                        for(Operator opr : oprs) {
                            // Operators with a blank address are skipped; every other operator
                            // receives the same HTML body as a separate message.
                            if(!opr.getEmail().trim().isEmpty()) sendEmail(opr, msgContent);
                        }
                    }
                    
                    if(configMem.isSMSAvailable()) {
                        // The SMS carries no item details, only a pointer to the email, so the
                        // text is the same for every cycle and operator.
                        String smsMsg = "Abnormal status detected on DSPC job. Please check email for more details.";
                        for(Operator opr : oprs) {
                            if(!opr.getPhone().trim().isEmpty()) sendSMS(opr, smsMsg);
                        }
                    }
                    
                    // Marking runs only after the notification loops. sendEmail and the SMS
                    // request building and sending catch their own errors, so a failed delivery
                    // does not stop the items being marked.
                    updateProcessed();
                
                }
            }catch (Exception ex) {
                // Exceptions from any fetch, from loadOperator or from buildMessage land here; the
                // thread keeps looping and that cycle's items stay unmarked.
                ErrorLogger.log(ex.getMessage(), ex, null);
            }
            
            // This sets the ten-second polling interval, after a failed cycle too. An interrupt
            // only cuts the current sleep short; the loop then re-checks isEnd.
            try { Thread.sleep(Constants.TIMEOUT_ALERT_SERVICE); } catch (InterruptedException e) {}
        }
        // Cleanup runs only after isEnd ends the loop: this object's AS400 connections first, then
        // the inherited disconnectAll and shutdownParent.
        as400.disconnectAll();
        disconnectAll();
        shutdownParent();
    }
    
    private void loadOperator() throws Exception {
        // getOprContact is inherited; calling it every cycle picks up contact changes without a
        // restart.
        oprs = getOprContact();
    }
    
    /**
     * Builds an HTML page by concatenation: a greeting with the host name and serial number, then
     * one table per non-empty list in a fixed order (instances, MSGW jobs, stack messages,
     * monitored jobs, job log entries, data queues), each followed by a break. Empty lists produce
     * no table, so a cycle with one abnormal instance gives just the greeting and a single-row
     * instance table. Cell values are inserted as the getters return them; only the procedure and
     * message text are trimmed.
     */
    private String buildMessage() throws Exception {
        String html = "<html><head><title>Job Message Details</title></head><body><p>Hi all,</p>\n\n<p>Kindly review the abnormal job listing: \n(Env: "+wsName+" "+wsSNum+")</p>\n";
        if(aaInst.size()!=0) {
            html += "<b>Abnormal Instance List</b>\n<table width='900' cellpadding='0' cellspacing='0' border='1'><tr bgColor=#CD919E class='centerheading' align='left'><td width='30' style='color: #FFFFFF;'><b>DATE</b></td><td width='30' style='color: #FFFFFF;'><b>TIME</b></td><td width='30' style='color: #FFFFFF;'><b>SUBSYSTEM</b></td><td width='30' style='color: #FFFFFF;'><b>INSTANCE</b></td><td width='30' style='color: #FFFFFF;'><b>PORT</b></td><td width='600' style='color: #FFFFFF;'><b>MESSAGE DETAILS</b></td></tr>";
            
            for(Instance i : aaInst) {
                html += "<tr><td width='30'>"+i.getDate()+"</td>";
                html += "<td width='30'>"+i.getTime()+"</td>";
                html += "<td width='30'>"+i.getSbs()+"</td>";
                html += "<td width='30'>"+i.getInstance()+"</td>";
                html += "<td width='30'>"+i.getPort()+"</td>";
                html += "<td width='600'>"+i.getDesc()+"</td>";
                html += "</tr>";
            }
            html += "</table>\n\n<br>";
        } 
        // The MSGW and monitoring tables use the same seven Job columns; only the heading text
        // differs.
        if(aaMSGWJobs.size()!=0) {
            html += "<b>MSGW Job List</b>\n<table width='900' cellpadding='0' cellspacing='0' border='1'><tr bgColor=#CD919E class='centerheading' align='left'><td width='30' style='color: #FFFFFF;'><b>DATE</b></td><td width='30' style='color: #FFFFFF;'><b>TIME</b></td><td width='30' style='color: #FFFFFF;'><b>NAME</b></td><td width='30' style='color: #FFFFFF;'><b>USER</b></td><td width='30' style='color: #FFFFFF;'><b>NUMBER</b></td><td width='30' style='color: #FFFFFF;'><b>SUBSYSTEM</b></td><td width='30' style='color: #FFFFFF;'><b>STATUS</b></td></tr>";
            
            for(Job j : aaMSGWJobs) {
                html += "<tr><td width='30'>"+j.getDateEntry()+"</td>";
                html += "<td width='30'>"+j.getTimeEntry()+"</td>";
                html += "<td width='30'>"+j.getName()+"</td>"; 
                html += "<td width='30'>"+j.getUser()+"</td>"; 
                html += "<td width='30'>"+j.getNumber()+"</td>";
                html += "<td width='30'>"+j.getSubsystem()+"</td>";
                html += "<td width='30'>"+j.getStatus()+"</td>";
                html += "</tr>";
            }
            html += "</table>\n\n<br>";
        }
        
        if(aaStckMsg.size()!=0) {
            html += "<b>Job Log Stack Message Details</b>\n<table width='900' cellpadding='0' cellspacing='0' border='1'><tr bgColor=#CD919E class='centerheading' align='left'><td width='30' style='color: #FFFFFF;'><b>DATE</b></td><td width='30' style='color: #FFFFFF;'><b>TIME</b></td><td width='30' style='color: #FFFFFF;'><b>SUBSYSTEM</b></td><td width='30' style='color: #FFFFFF;'><b>NAME</b></td><td width='30' style='color: #FFFFFF;'><b>USER</b></td><td width='30' style='color: #FFFFFF;'><b>NUMBER</b></td><td width='30' style='color: #FFFFFF;'><b>PROGRAM</b></td><td width='30' style='color: #FFFFFF;'><b>PGM LIB</b></td><td width='30' style='color: #FFFFFF;'><b>STMT ID</b></td><td width='300' style='color: #FFFFFF;'><b>PROCEDURE</b></td></tr>";
            
            for(StackMessage sm : aaStckMsg) {
                html += "<tr><td width='30'>"+sm.getMsgDate()+"</td>";
                html += "<td width='30'>"+sm.getMsgTime()+"</td>";
                html += "<td width='30'>"+sm.getSubsystem()+"</td>";
                html += "<td width='30'>"+sm.getJobName()+"</td>"; 
                html += "<td width='30'>"+sm.getJobUser()+"</td>"; 
                html += "<td width='30'>"+sm.getJobNumber()+"</td>";
                html += "<td width='30'>"+sm.getPgmName()+"</td>";
                html += "<td width='30'>"+sm.getPgmLib()+"</td>";
                html += "<td width='30'>"+sm.getStmtId()+"</td>";
                html += "<td width='300'>"+sm.getProcedure().trim()+"</td>";
                html += "</tr>";
            }
            html += "</table>\n\n<br>";
        }
            
        if(aaMonJobs.size()!=0) {
            html += "<b>Monitoring Job List</b>\n<table width='900' cellpadding='0' cellspacing='0' border='1'><tr bgColor=#CD919E class='centerheading' align='left'><td width='30' style='color: #FFFFFF;'><b>DATE</b></td><td width='30' style='color: #FFFFFF;'><b>TIME</b></td><td width='30' style='color: #FFFFFF;'><b>NAME</b></td><td width='30' style='color: #FFFFFF;'><b>USER</b></td><td width='30' style='color: #FFFFFF;'><b>NUMBER</b></td><td width='30' style='color: #FFFFFF;'><b>SUBSYSTEM</b></td><td width='30' style='color: #FFFFFF;'><b>STATUS</b></td></tr>";
            
            for(Job j : aaMonJobs) {
                html += "<tr><td width='30'>"+j.getDateEntry()+"</td>";
                html += "<td width='30'>"+j.getTimeEntry()+"</td>";
                html += "<td width='30'>"+j.getName()+"</td>"; 
                html += "<td width='30'>"+j.getUser()+"</td>"; 
                html += "<td width='30'>"+j.getNumber()+"</td>";
                html += "<td width='30'>"+j.getSubsystem()+"</td>";
                html += "<td width='30'>"+j.getStatus()+"</td>";
                html += "</tr>";
            }
            html += "</table>\n\n<br>";
        }
        if(aaJobLog.size()!=0) {

            html += "<b>Abnormal Job List</b>\n<table width='900' cellpadding='0' cellspacing='0' border='1'><tr bgColor=#CD919E class='centerheading' align='left'><td width='30' style='color: #FFFFFF;'><b>DATE</b></td><td width='30' style='color: #FFFFFF;'><b>TIME</b></td><td width='30' style='color: #FFFFFF;'><b>SUBSYSTEM</b></td><td width='30' style='color: #FFFFFF;'><b>NAME</b></td><td width='30' style='color: #FFFFFF;'><b>USER</b></td><td width='30' style='color: #FFFFFF;'><b>NUMBER</b></td><td width='30' style='color: #FFFFFF;'><b>MSG ID</b></td><td width='600' style='color: #FFFFFF;'><b>MESSAGE DETAILS</b></td></tr>";
            
            for(JobLog jl : aaJobLog) {
                html += "<tr><td width='30'>"+jl.getMsgDate()+"</td>";
                html += "<td width='30'>"+jl.getMsgTime()+"</td>"; 
                html += "<td width='30'>"+jl.getSubsystem()+"</td>"; 
                html += "<td width='30'>"+jl.getName()+"</td>"; 
                html += "<td width='30'>"+jl.getUser()+"</td>"; 
                html += "<td width='30'>"+jl.getNumber()+"</td>";
                html += "<td width='30'>"+jl.getMsgId()+"</td>";
                html += "<td width='600'>"+jl.getMsgL1().trim()+"</td>";
                html += "</tr>";
            }
            html += "</table>\n\n<br>";
            
        }
        if(aaDtaq.size() != 0) {
            html += "<b>Monitoring Data Queue List</b>\n<table width='900' cellpadding='0' cellspacing='0' border='1'><tr bgColor=#CD919E class='centerheading' align='left'><td width='30' style='color: #FFFFFF;'><b>DATE</b></td><td width='30' style='color: #FFFFFF;'><b>TIME</b></td><td width='30' style='color: #FFFFFF;'><b>LIBRARY</b></td><td width='30' style='color: #FFFFFF;'><b>DATA QUEUE</b></td><td width='30' style='color: #FFFFFF;'><b>NO. OF MSG</b></td><td width='30' style='color: #FFFFFF;'><b>MSG LIMIT</b></td></tr>";
            
            for(DataQueue dq : aaDtaq) {
                html += "<tr><td width='30'>"+dq.getEntryDate()+"</td>";
                html += "<td width='30'>"+dq.getEntryTime()+"</td>"; 
                html += "<td width='30'>"+dq.getLibName()+"</td>"; 
                html += "<td width='30'>"+dq.getDtaQName()+"</td>"; 
                html += "<td width='30'>"+dq.getNumOfMsg()+"</td>";
                html += "<td width='30'>"+dq.getAllwLimit()+"</td>";
                html += "</tr>";
            }
            html += "</table>\n\n<br>";
        }
        html += "</body></html>";
        
        return html;
    }
    
    /**
     * Builds and sends one SOAP request per operator from the current SMS settings. The port comes
     * from the WSDL at the configured URL, the same URL is set as the endpoint address, and the
     * credentials travel as HTTP headers rather than in the message body. Any failure inside the
     * try is logged and swallowed, so one operator's failed SMS does not stop the loop over the
     * others.
     */
    private void sendSMS(Operator opr, String smsMsg) throws Exception {
        String user = configMem.getUser();
        String password = configMem.getPass();
        String swsdlURL = configMem.getUrl();
        URL wsdlURL = new URL(swsdlURL);
        
        Data d = new Data();
        Send snd = new Send();
        Smse smsg = new Smse();
        
        //Build and send SMS request
        try {
            // A new service client is created on every call, so the WSDL is read per SMS and a
            // changed URL applies at once.
            SmsserviceInterface ssi = new SmsServiceService(wsdlURL).getSmsServicePort(); 
        
            // JAX-WS sends each map entry as an HTTP header; singletonList gives each name exactly
            // one value.
            Map<String,List<String>> headers = new HashMap<String,List<String>>();
            headers.put("USERNAME",Collections.singletonList(user));
            headers.put("PASSWORD",Collections.singletonList(password));
            Map ctxt = ((BindingProvider)ssi).getRequestContext();
            // These literals are the standard BindingProvider endpoint address key and
            // MessageContext request headers key.
            ctxt.put("javax.xml.ws.service.endpoint.address", swsdlURL);
            ctxt.put("javax.xml.ws.http.request.headers", headers);
            // Fixed request options: sent immediately, with no template or transaction reference,
            // on the "OTP" channel, in English; only the number and the message text vary.
            d.setScheduledForLater(false);
            d.setTransaction("");
            d.setUseTemplate(false);
            d.setMobileNumber(opr.getPhone());
            d.setChannel("OTP");
            d.setTemplateName("");
            d.setLanguage("English");
            d.setMessage(smsMsg);
            
            snd.setData(d);
            
            smsg.setSend(snd);
            
            ssi.send(smsg);
        } catch(Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, null);
        }
    }
    
    /**
     * Sends one HTML message to one operator through the SMTP host and port from ConfigMem, with
     * sender and subject also read at each call. Errors, including a malformed address, are logged
     * and swallowed, so the caller's loop goes on to the next operator.
     */
    private void sendEmail(Operator opr, String msg) throws Exception {
        try {
            String recipient = opr.getEmail(), subject = configMem.getSubject(), smtpHost = configMem.getSmtp(), smtpPort = configMem.getSmtpport(), sender = configMem.getSender();
            
            Properties properties = new Properties();
            properties.put("mail.smtp.host", smtpHost);
            properties.put("mail.smtp.port", smtpPort);
                                
            // A new session each time, so a changed SMTP host or port takes effect.
            Session session = Session.getInstance(properties);
            InternetAddress iaSender = new InternetAddress(sender);
            // InternetAddress throws AddressException for a malformed address, which the catch
            // below logs.
            InternetAddress iaRecipient = new InternetAddress(recipient);
            
            MimeMessage mimeMessage = new MimeMessage(session);
            mimeMessage.setFrom(iaSender);
            mimeMessage.setSubject(subject);
            mimeMessage.addRecipient(Message.RecipientType.TO, iaRecipient);
            BodyPart messageBodyPart = new MimeBodyPart();
            
            // The report is the only body part; the multipart wrapper carries it as text/html.
            messageBodyPart.setContent(msg, "text/html");
            
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            mimeMessage.setContent(multipart);
            
            // Transport.send connects with the session's properties, sends and closes in one call.
            Transport.send(mimeMessage);
        } catch (Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, null);
        }
    }
    
    /**
     * Marks every item of the six lists processed through the inherited update methods, list by
     * list and one item at a time. Each item gets at most four attempts: retry is incremented
     * before the test against maxretry of 5, so the body runs for retry 1 to 4. Every failure
     * sleeps 5 seconds, the last one included, so an item that never succeeds holds the thread
     * about 20 seconds and is then left unmarked with no log entry before the next item is tried.
     */
    private void updateProcessed() throws Exception {
        
        //Mark JobLog entries as processed.
        for(JobLog jl : aaJobLog) {
            boolean success = false;
            int retry = 0;
            int maxretry = 5;
            while (!success && ++retry < maxretry) {
                try {
                    // Job log rows are identified by job name, user, number and message id, so
                    // each message of a job is marked separately.
                    updateJobLogProcessed(jl.getName(), jl.getUser(), jl.getNumber(), jl.getMsgId());
                    success = true;
                } catch (Exception ex) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                }
            }
        }
        
        //Mark MSGW jobs as processed.
        for(Job j : aaMSGWJobs) {
            boolean success = false;
            int retry = 0;
            int maxretry = 5;
            while (!success && ++retry < maxretry) {
                try {
                    // MSGW and monitored jobs are marked through the same method with the same
                    // name, user and number key.
                    updateJobProcessed(j.getName(), j.getUser(), j.getNumber());
                    success = true;
                } catch (Exception ex) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                }
            }
        }
        
        //Mark monitoring jobs as processed.
        for(Job j : aaMonJobs) {
            boolean success = false;
            int retry = 0;
            int maxretry = 5;
            while (!success && ++retry < maxretry) {
                try {
                    updateJobProcessed(j.getName(), j.getUser(), j.getNumber());
                    success = true;
                } catch (Exception ex) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                }
            }
        }
        
        //Mark stack messages as processed.
        for(StackMessage sm : aaStckMsg) {
            boolean success = false;
            int retry = 0;
            int maxretry = 5;
            while (!success && ++retry < maxretry) {
                try {
                    // Stack messages are keyed by job name, user and number only, with no message
                    // field.
                    updateStckMsgProcessed(sm.getJobName(), sm.getJobUser(), sm.getJobNumber());
                    success = true;
                } catch (Exception ex) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                }
            }
        }
        
        //Mark instances as processed.
        for(Instance inst : aaInst) {
            boolean success = false;
            int retry = 0;
            int maxretry = 5;
            while (!success && ++retry < maxretry) {
                try {
                    // Instances are keyed by subsystem and instance name, and data queues below by
                    // library and queue name.
                    updateInstProcessed(inst.getSbs(), inst.getInstance());
                    success = true;
                } catch (Exception ex) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                }
            }
        }
        
        //Mark data queues as processed.
        for(DataQueue dq : aaDtaq) {
            boolean success = false;
            int retry = 0;
            int maxretry = 5;
            while (!success && ++retry < maxretry) {
                try {
                    updateDtaqProcessed(dq.getLibName(), dq.getDtaQName());
                    success = true;
                } catch (Exception ex) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                }
            }
        }
    }
}
