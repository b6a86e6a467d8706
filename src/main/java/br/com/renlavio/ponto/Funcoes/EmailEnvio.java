/*
 * Builds one MIME message and sends it over SMTP with JavaMail, taking host, port, credentials and
 * encryption from an Email configuration. sendMail maps that configuration onto session
 * properties, adds an authenticator only when authentication is on, and assembles the parts: an
 * HTML body, an optional JPEG decoded from Base64 and an optional file. It sends synchronously,
 * and errors from JavaMail or the attachment reach the caller.
 */
package br.com.renlavio.ponto.Funcoes;

import android.util.Base64;

import br.com.renlavio.ponto.Cadastro.Email;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Envia e-mail em HTML pelo servidor SMTP da configuração "email" (provedor, porta, usuário, senha).
 * Tipo de autenticação: 1 = SSL, 2 = TLS (STARTTLS), outro = sem criptografia.
 */
public class EmailEnvio {

    private static final int TIPO_AUTENTICACAO_SSL = 1;
    private static final int TIPO_AUTENTICACAO_TLS = 2;

    private final Email mEmail;

    public EmailEnvio(Email email) {
        this.mEmail = email;
    }

    /**
     * Envia o corpo HTML, com a self (Base64, JPEG) e o anexo (caminho do arquivo) quando informados.
     */
    public void sendMail(String assunto, String corpoHtml, String remetente, String destinatario, String selfBase64, String anexoPath) throws Exception {

        // A null flag counts as no authentication. A null type becomes 0, which enables neither
        // SSL nor STARTTLS.
        final boolean comAutenticacao = Boolean.TRUE.equals(mEmail.getComAutenticacao());
        final int tipo = mEmail.getTipoAutenticacaoInteger() == null ? 0 : mEmail.getTipoAutenticacaoInteger();

        Properties props = new Properties();
        props.put("mail.smtp.host", mEmail.getProvedor());
        props.put("mail.smtp.port", String.valueOf(mEmail.getPorta()));
        props.put("mail.smtp.auth", String.valueOf(comAutenticacao));
        props.put("mail.smtp.ssl.enable", String.valueOf(tipo == TIPO_AUTENTICACAO_SSL));
        props.put("mail.smtp.starttls.enable", String.valueOf(tipo == TIPO_AUTENTICACAO_TLS));

        // With no authenticator, mail.smtp.auth is also false, so the session connects without
        // logging in.
        Session session = Session.getInstance(props, !comAutenticacao ? null : new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mEmail.getUsuario(), mEmail.getSenha());
            }
        });

        MimeMessage mensagem = new MimeMessage(session);
        mensagem.setFrom(new InternetAddress(remetente));
        // InternetAddress.parse accepts a comma-separated list, so destinatario may hold several
        // addresses.
        mensagem.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
        mensagem.setSubject(assunto, "UTF-8");

        MimeMultipart partes = new MimeMultipart();

        MimeBodyPart corpo = new MimeBodyPart();
        corpo.setContent(corpoHtml, "text/html; charset=utf-8");
        partes.addBodyPart(corpo);

        // A null or blank string adds no image part. Invalid Base64 makes decode throw and nothing
        // is sent.
        if (selfBase64 != null && !selfBase64.trim().equals("")) {
            MimeBodyPart self = new MimeBodyPart();
            self.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.decode(selfBase64, Base64.DEFAULT), "image/jpeg")));
            self.setFileName("self.jpg");
            partes.addBodyPart(self);
        }

        // Only null skips the attachment. attachFile takes the part's file name from the path.
        if (anexoPath != null) {
            MimeBodyPart anexo = new MimeBodyPart();
            anexo.attachFile(anexoPath);
            partes.addBodyPart(anexo);
        }

        mensagem.setContent(partes);
        // This blocks until the server accepts or refuses, so it cannot run on Android's main
        // thread.
        Transport.send(mensagem);
    }
}
