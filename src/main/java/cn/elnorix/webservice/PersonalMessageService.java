/*
 * Message service stub: send ignores its arguments and always returns -1.
 */
package cn.elnorix.webservice;

public class PersonalMessageService {


    public int send(String title,String content,String senderId,String receiverIds,String applicationId){
        return -1;
    }
}
