/*
 * Holds one device configuration record, mapped by the ORM annotations to the "repn" table, with
 * each column kept in a TrackableField so the base cadastro class and bound views can observe
 * changes. Scalar columns pass straight through plain getters and setters, while each enum column
 * also has an Integer getter and setter that use the constant's ordinal. The three foreign-key
 * columns hold loaded entity objects, and their Integer setters load the referenced row by id into
 * the existing object through LoadDB. Validar requires an admin password, SetDefault fills the
 * device serial and the mobile options, and setFusoHorarioInteger notifies an optional listener.
 */
package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import br.com.syrotix.lib.tipo.TiposCadastro.CadastroStatus;
import br.com.renlavio.ponto.R;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

import genericFutura.bluetooth.BluetoothPrinterBuilder.BluetoothPrinterType;

import java.util.Date;
import java.util.Locale;

/**
 * The ORMField annotations below give each column's name, type and maximum length (Tamanho), so
 * changing a field's declared type or size changes how it is persisted.
 */
@ORMTable(TableName = "repn")
public class Repn extends BaseCadastro {

	/**
	 * Every column starts with an in-code default, so a freshly constructed record is usable
	 * before anything is loaded; here the key starts at 0.
	 */
	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	@ORMField(FieldName = "log", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Log = new TrackableField<Integer>(0);

	@ORMField(FieldName = "modo", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<ModoComunicacao> Modo = new TrackableField<ModoComunicacao>(ModoComunicacao.OFFLINE);

	@ORMField(FieldName = "descricao", Tamanho = 30, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Descricao = new TrackableField<String>(null);

	@ORMField(FieldName = "porta", Tamanho = 8, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Porta = new TrackableField<String>(null);

	@ORMField(FieldName = "macaddress", Tamanho = 20, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> MacAddress = new TrackableField<String>(null);

	@ORMField(FieldName = "modelo", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<REPModelo> Modelo = new TrackableField<REPModelo>(REPModelo.HENRY);

	/**
	 * Defaults to port 3000 until a stored or user value replaces it.
	 */
	@ORMField(FieldName = "tcpport", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> TcpPort = new TrackableField<Integer>(3000);

	@ORMField(FieldName = "ip", Tamanho = 20, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Ip = new TrackableField<String>(null);

	@ORMField(FieldName = "nfabricacao", Tamanho = 17, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> NFabricacao = new TrackableField<String>(null);

    /**
     * Holds a whole company object rather than an id, and starts with an empty instance so
     * setEmpresaInteger can call LoadDB on it directly; assigning null through setEmpresa removes
     * that guarantee.
     */
    @ORMField(FieldName = "fk_empresa", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
    TrackableField<CadastroPontoEmpresa> Empresa = new TrackableField<CadastroPontoEmpresa>(new CadastroPontoEmpresa());

    @ORMField(FieldName = "nsr", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Nsr = new TrackableField<Integer>(0);

    @ORMField(FieldName = "status", Tipo = BaseDadosFieldTipo.ENUM)
    TrackableField<RepStatus> Status = new TrackableField<RepStatus>(RepStatus.ATIVO);

    /**
     * Initialised to the moment the record object is created, not to any stored value.
     */
    @ORMField(FieldName = "data_sincronizar", Tipo = BaseDadosFieldTipo.DATETIME)
    TrackableField<Date> DataSincronizar =  new TrackableField<Date>(new Date());

    @ORMField(FieldName = "usuario_web", Tamanho = 50, Tipo = BaseDadosFieldTipo.STRING)
    TrackableField<String> UsuarioWeb = new TrackableField<String>(null);

    @ORMField(FieldName = "senha_web", Tamanho = 50, Tipo = BaseDadosFieldTipo.STRING)
    TrackableField<String> SenhaWeb = new TrackableField<String>(null);

    @ORMField(FieldName = "cpf_responsavel", Tamanho = 14, Tipo = BaseDadosFieldTipo.STRING)
    TrackableField<String> CpfResponsavel = new TrackableField<String>(null);

    @ORMField(FieldName = "masterkey", Tamanho = 255, Tipo = BaseDadosFieldTipo.STRING)
    TrackableField<String> MasterKey = new TrackableField<String>(null);

    @ORMField(FieldName = "caracteres_pis", Tipo = BaseDadosFieldTipo.ENUM)
    TrackableField<REPCaracteresPis> CaracteresPis = new TrackableField<REPCaracteresPis>(REPCaracteresPis.ONZE_CARACTERES);

    @ORMField(FieldName = "rep_tipo", Tipo = BaseDadosFieldTipo.ENUM)
    TrackableField<RepTipoTipo> RepTipo = new TrackableField<RepTipoTipo>(RepTipoTipo.MOBILE);

    @ORMField(FieldName = "serial", Tamanho = 30, Tipo = BaseDadosFieldTipo.STRING)
    TrackableField<String> Serial = new TrackableField<String>(null);

    @ORMField(FieldName = "mobile_captura_gps", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileCapturaGps = new TrackableField<Boolean>(false);

    @ORMField(FieldName = "mobile_batida_senha", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileBatidaSenha = new TrackableField<Boolean>(false);
    
    @ORMField(FieldName = "mobile_batida_recon_facial", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileBatidaReconFacial = new TrackableField<Boolean>(false);

    @ORMField(FieldName = "mobile_efeito_sonoro", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileEfeitoSonoro = new TrackableField<Boolean>(true);

    @ORMField(FieldName = "mobile_tempo_contador", Tipo = BaseDadosFieldTipo.ENUM)
    TrackableField<RepTempoContador> MobileTempoContador = new TrackableField<RepTempoContador>(RepTempoContador.TMP_0);

    @ORMField(FieldName = "mobile_modo_verifica", Tipo = BaseDadosFieldTipo.ENUM)
    TrackableField<RepModoVerificacao> MobileModoVerificacao = new TrackableField<RepModoVerificacao>(RepModoVerificacao.NORMAL);

    @ORMField(FieldName = "mobile_modelo_recon_facial", Tipo = BaseDadosFieldTipo.ENUM)
    TrackableField<RepModeloReconFacial> MobileModeloReconFacial = new TrackableField<RepModeloReconFacial>(RepModeloReconFacial.InsightFace);

    @ORMField(FieldName = "mobile_batida_nfc", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileBatidaNFC = new TrackableField<Boolean>(false);

    @ORMField(FieldName = "mobile_batida_digital", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileBatidaDigital = new TrackableField<Boolean>(false);

    @ORMField(FieldName = "mobile_captura_self", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileCapturaSelf = new TrackableField<Boolean>(false);

    @ORMField(FieldName = "mobile_imprime", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileImprime = new TrackableField<Boolean>(false);

    @ORMField(FieldName = "mobile_email_confirmacao", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> MobileEmailConfirmacao = new TrackableField<Boolean>(false);

    /**
     * Like Empresa, this holds an email configuration object that setEmailConfigInteger fills in
     * place by id.
     */
    @ORMField(FieldName = "fk_email_config", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
    TrackableField<Email> EmailConfig = new TrackableField<Email>(new Email());

    @ORMField(FieldName = "tipocom", Tipo = BaseDadosFieldTipo.INTEGER)
    TrackableField<Integer> TipoCom = new TrackableField<Integer>(0);

	/**
	 * Marked case-sensitive and limited to 4 characters; Validar rejects a null or empty value.
	 */
	@ORMField(CaseSensitive = true, FieldName = "senha_admin", Tamanho = 4, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> SenhaAdmin = new TrackableField<String>(null);

    @ORMField(FieldName = "utiliza_ponto_offline", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> UtilizaPontoOffline = new TrackableField<Boolean>(false);

	@ORMField(FieldName = "utiliza_batida_cartao", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
	TrackableField<Boolean> UtilizaBatidaCartao = new TrackableField<Boolean>(false);

	@ORMField(FieldName = "impressora_bluetooth_tipo", Tipo = BaseDadosFieldTipo.ENUM)
	private TrackableField<BluetoothPrinterType> ImpressoraBluetoothTipo = new TrackableField<BluetoothPrinterType>(BluetoothPrinterType.GENERIC_TEXT);

	/**
	 * Unlike the other string columns this one starts as an empty string instead of null.
	 */
	@ORMField(FieldName = "impressora_bluetooth_nome", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	private TrackableField<String> ImpressoraBluetoothNome = new TrackableField<>("");

	/**
	 * Holds the service-address object; setEmpresaInteger clears it when the company changes or
	 * becomes unusable.
	 */
	@ORMField(FieldName = "fk_end_prestacao_servico", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
    TrackableField<CadastroPontoEndereco> EndPrestacaoServico = new TrackableField<CadastroPontoEndereco>(new CadastroPontoEndereco());

	@ORMField(FieldName = "fuso_horario", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<RepFusoHorario> FusoHorario = new TrackableField<RepFusoHorario>(RepFusoHorario.AUTOMATICO);

	@ORMField(FieldName = "horario_verao", Tipo = BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
    TrackableField<Boolean> HorarioVerao = new TrackableField<Boolean>(false);

    
	/**
	 * Read and written by ordinal through getModoInteger and setModoInteger, so inserting or
	 * reordering constants changes which stored integer maps to which mode.
	 */
	public enum ModoComunicacao {
		OFFLINE, ONLINE, ON_OFF, ON_OFF_CTRL
	};

	/**
	 * Each constant carries a display label that toString returns, so lists and spinners show the
	 * label instead of the constant name.
	 */
	public enum REPModelo {
		HENRY("Orion 6 - Henry"),
		DIMEP_MP("MiniPrint II - Dimep"),
		ID_DATA("ID REP - ID Data"),
		GERTEC("Gertec MarquePonto"),
		CONTROL_ID("Control ID"),
		GERTEC_G3("Gertec G3"),
		HENRY_HEXA("Henry Hexa");

		String mName;

		REPModelo(String nome) {
			mName = nome;
		}

		public String toString() {
			return mName;
		}
	};
	
    public enum RepStatus {
        ATIVO,
		INATIVO
	};
	
	public enum REPCaracteresPis {
		ONZE_CARACTERES, 
		DOZE_CARACTERES
	}

	public enum RepTipoTipo {
		REP("Rep"), 
		MOBILE("Mobile");
		
		String mString;

		RepTipoTipo(String nome) {
			mString = nome;
		}

		public String toString() {
			return mString;
		}
	}
    
	/**
	 * Constants run from TMP_5 down to TMP_0, so ordinals are reversed against the labels: TMP_0
	 * has ordinal 5 and TMP_5 has ordinal 0.
	 */
	public enum RepTempoContador {
		TMP_5("5"),
		TMP_4("4"), 
		TMP_3("3"), 
		TMP_2("2"), 
		TMP_1("1"), 
		TMP_0("0");
		
		String mString;

		RepTempoContador(String nome) {
			mString = nome;
		}

		public String toString() {
			return mString;
		}
	}

    public enum RepModeloReconFacial {
        FACENET512("Facenet"),
        InsightFace("InsightFace");

        String mString;

        RepModeloReconFacial(String nome) {
            mString = nome;
        }

        public String toString() {
            return mString;
        }

        /**
         * Retorna o prefixo do modelo (ex.: InsightFace).
         */
        public String getPrefix() {
            return mString;
        }

        /**
         * Converte o prefixo (ex.: InsightFace) para o enum.
         * Faz normalizacao simples para ignorar variacoes como underscores.
         */
        public static RepModeloReconFacial fromPrefix(String prefix) {
            // Both the input and every constant's label go through the same normalisation, so the
            // comparison ignores case, spaces and punctuation; for example "Face-Net" and
            // "facenet" both become FACENET and match the label "Facenet".
            String key = normalizePrefix(prefix);
            for (RepModeloReconFacial modeloReconFacial : values()) {
                if (normalizePrefix(modeloReconFacial.mString).equals(key)) {
                    return modeloReconFacial;
                }
            }
            // Any prefix that matches no label, including null or an empty string, falls back to
            // FACENET512 instead of throwing.
            return FACENET512;
        }

        /**
         * Null becomes an empty string so callers never need a null check; otherwise it trims,
         * drops every character outside A-Z, a-z and 0-9, and upper-cases with the root locale so
         * the result does not depend on the device language.
         */
        private static String normalizePrefix(String value) {
            if (value == null) {
                return "";
            }
            return value.trim().replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        }
    }

    public enum RepModoVerificacao {
		CRITERIOSA("Criteriosa"),
		NORMAL("Normal"), 
		BAIXA("Baixa");

		String mString;

		RepModoVerificacao(String nome) {
			mString = nome;
		}

		public String toString() {
			return mString;
		}
	}
	
	/**
	 * The labels are user-facing text; only AUTOMATICO leaves daylight saving to be handled
	 * automatically, which setFusoHorarioInteger relies on.
	 */
	public enum RepFusoHorario {
		AUTOMATICO("Padrão (GMT-3) (Horário de verão automático)"),
		FERNANDO_NORONHA("Horário Padrão de Fernando de Noronha (GMT-2)"),
		BRASILIA("Horário Padrão de Brasília (GMT-3)"), 
		AMAZONAS("Horário Padrão do Amazonas (GMT-4)"),
		ACRE("Horário Padrão do Acre (GMT-5)");

		String mString;

		RepFusoHorario(String nome) {
			mString = nome;
		}

		public String toString() {
			return mString;
		}
	}

	/**
	 * Receives true when a fixed time zone was chosen and false when the automatic zone was
	 * chosen, so a screen can enable or disable its daylight-saving option.
	 */
	public interface OnChangeFusoHorario {
		void onChangeFusoHorario(Boolean alterar_horario);
	}

	/**
	 * Optional listener; it stays null until setOnChangeFusoHorario is called, and the null check
	 * in setFusoHorarioInteger makes it optional.
	 */
	protected Repn.OnChangeFusoHorario onChangeFusoHorario;
	
	public Repn() {
		super();
	}

	public Integer getId() {
		return Id.get();
	}

	public void setId(Integer Id) {
		this.Id.set(Id);
	}

	public ModoComunicacao getModo() {
		return Modo.get();
	}

	public void setModo(ModoComunicacao modo) {
		this.Modo.set(modo);
	}

	/**
	 * Returns the ordinal of the current mode, e.g. ONLINE gives 1.
	 */
	public Integer getModoInteger() {
		return Modo.get().ordinal();
	}

	/**
	 * Indexes values() directly, so a null argument throws NullPointerException and a number
	 * outside 0..3 throws ArrayIndexOutOfBoundsException; neither is caught here.
	 */
	public void setModoInteger(Integer modo) {
		this.Modo.set(ModoComunicacao.values()[modo.intValue()]);
	}

	public String getDescricao() {
		return Descricao.get();
	}

	public void setDescricao(String descricao) {
		this.Descricao.set(descricao);
	}

	public String getPorta() {
		return Porta.get();
	}

	public void setPorta(String porta) {
		this.Porta.set(porta);
	}

	public String getMacAddress() {
		return MacAddress.get();
	}

	public void setMacAddress(String endereco) {
		this.MacAddress.set(endereco);
	}

	public REPModelo getModelo() {
		return Modelo.get();
	}

	public void setModelo(REPModelo modelo) {
		this.Modelo.set(modelo);
	}

	/**
	 * Ordinal of the model constant, following declaration order, so the first constant is 0 and
	 * the last is 6.
	 */
	public Integer getModeloInteger() {
		return Modelo.get().ordinal();
	}

	public void setModeloInteger(Integer modelo) {
		this.Modelo.set(REPModelo.values()[modelo.intValue()]);
	}

	public Integer getTcpPort() {
		return TcpPort.get();
	}

	public void setTcpPort(Integer tcpport) {
		this.TcpPort.set(tcpport);
	}

	public String getIp() {
		return Ip.get();
	}

	public void setIp(String ip) {
		this.Ip.set(ip);
	}

	public String getNFabricacao() {
		return NFabricacao.get();
	}

	public void setNFabricacao(String numeroFabricacao) {
		this.NFabricacao.set(numeroFabricacao);
	}
	
    /**
     * Returns null both when no company object is held and when its id is 0, so callers and the
     * ORM see "no company" as null rather than 0.
     */
    public Integer getEmpresaInteger() {
        if( Empresa.get() == null  || Empresa.get().getId() == 0 )
            return null;
        
        return Empresa.get().getId();
    }

	public BluetoothPrinterType getImpressoraBluetoothTipo() {
		return ImpressoraBluetoothTipo.get();
	}

	public Integer getImpressoraBluetoothTipoInteger() {
		return ImpressoraBluetoothTipo.get().ordinal();
	}

	public void setImpressoraBluetoothTipoInteger(Integer tipo) {
		this.ImpressoraBluetoothTipo.set(BluetoothPrinterType.values()[tipo.intValue()]);
	}

	public void setImpressoraBluetoothTipo(BluetoothPrinterType tipo) {
		this.ImpressoraBluetoothTipo.set(tipo);
	}

	public String getImpressoraBluetoothNome() {
		return ImpressoraBluetoothNome.get();
	}

	public void setImpressoraBluetoothNome(String nome) {
		this.ImpressoraBluetoothNome.set(nome);
	}

	public Integer getImpressoraBluetooth() {
		return 0;
	}

	public void setImpressoraBluetooth(Integer idImpressoraBluetooth) {
	}

	public Integer getLog() {
		return Log.get();
	}
	
	public void setLog(Integer log) {
		this.Log.set(log);
	}

	public String getSenhaAdmin() {
		return SenhaAdmin.get();
	}

	/**
	 * Runs the base validation first, so its errors surface before the admin-password check.
	 */
	@Override
	public void Validar() throws Exception {
		super.Validar();

		// The message comes from a string resource, so the text follows the app's language.
		if (getSenhaAdmin() == null || getSenhaAdmin().equals(""))
			throw new Exception(FuncoesUteis.getString(R.string.informe_senha_admin));
	}

	public String getSenhaAdminDecriptografada() {
		return SenhaAdmin.get();
	}

	public void setSenhaAdmin(String senhaAdmin) {
		this.SenhaAdmin.set(senhaAdmin);
	}

    /**
     * Tracks the id of the company held before loading; it defaults to 0 when there is no object
     * or its id is null, so the later comparison always has a number.
     */
    public void setEmpresaInteger(Integer idEmpresa) throws Exception {
        Integer idEmpresaAtual = 0;
        try {
            if (idEmpresa != null && idEmpresa != 0) {
                if( Empresa.get() != null ) {
                    idEmpresaAtual = Empresa.get().getId();
                    if( idEmpresaAtual == null )
                        idEmpresaAtual = 0;
                }
                // LoadDB overwrites the existing company object in place, which is why the
                // previous id must be read before this call; a false result means the id was not
                // found.
                if( ! Empresa.get().LoadDB(idEmpresa) ) {
                    throw new ExceptionRes(R.string.empresa_nao_encontrada);
                }

                // A company that fails its check flag or is not ATIVO is cleared along with the
                // service address, except while the record itself is loading, so stored rows still
                // load as they were saved.
                if( ! Empresa.get().getChk_empresa() ||
                        Empresa.get().getStatus() != CadastroStatus.ATIVO) {
                    if( getState() != BaseCadastroState.LOADING ) {
                        Empresa.get().LoadDB(0);
                        EndPrestacaoServico.get().LoadDB(0);
                    }
                }
                // When the company actually changes, a previously chosen service address is
                // cleared; e.g. switching from company 5 to company 7 with address 12 set resets
                // the address, but reloading company 5 keeps it. intValue() compares values, since
                // != on two Integer objects compares references.
                if( idEmpresaAtual.intValue() != idEmpresa.intValue() && getEndPrestacaoServicoInteger() != null
                        && getEndPrestacaoServicoInteger() != 0 ) {
                    setEndPrestacaoServicoInteger(null);
                }
            } else {
                Empresa.get().LoadDB(0);
                EndPrestacaoServico.get().LoadDB(0);
            }
        } catch (Exception e) {
            // Errors are always logged, but during loading they are swallowed so one missing
            // company does not abort reading the whole record; otherwise they propagate to the
            // caller.
            android.util.Log.e("Cadastro", "Erro ao carregar Empresa", e);
            if (getState() != BaseCadastroState.LOADING)
                throw e;
        }
    }

    public Boolean getUtilizaPontoOffline() {
        return UtilizaPontoOffline.get();
    }

    public void setUtilizaPontoOffline(Boolean utilizaPontoOffline) {
        this.UtilizaPontoOffline.set(utilizaPontoOffline);
    }

	public Boolean getUtilizaBatidaCartao() {
		return UtilizaBatidaCartao.get();
	}

	public void setUtilizaBatidaCartao(Boolean utilizaBatidaCartao) {
		this.UtilizaBatidaCartao.set(utilizaBatidaCartao);
	}

	public Integer getNsr() {
		return this.Nsr.get();
	}
	
	public void setNsr(Integer nNsr) {
		this.Nsr.set(nNsr);
	}

    public RepStatus getStatus() {
        return Status.get();
    }

    public void setStatus(RepStatus status) {
        Status.set(status);
    }

    public Integer getStatusInteger() {
        return Status.get().ordinal();
    }

    public void setStatusInteger(Integer status) {
        this.Status.set(RepStatus.values()[status.intValue()]);
    }

    public Date getDataSincronizar() {
        return this.DataSincronizar.get();
    }

    public void setDataSincronizar(Date data_sincronizar) {
        this.DataSincronizar.set( data_sincronizar );
    }

    public String getUsuarioWeb() {
        return this.UsuarioWeb.get();
    }

    public void setUsuarioWeb(String usuario_web) {
        this.UsuarioWeb.set( usuario_web );
    }

	public String getSenhaWeb() {
		return SenhaWeb.get();
	}

	public void setSenhaWeb(String senha_web) {
		this.SenhaWeb.set( senha_web );
	}

    public String getCpfResponsavel() {
        return this.CpfResponsavel.get();
    }

    public void setCpfResponsavel(String cpf_responsavel) {
        this.CpfResponsavel.set( cpf_responsavel );
    }

    public String getMasterKey() {
        return this.MasterKey.get();
    }

    public void setMasterKey(String masterKey) {
        this.MasterKey.set( masterKey );
    }

	public REPCaracteresPis getCaracteresPis() {
		return CaracteresPis.get();
	}
	
	public void setCaracteresPis(REPCaracteresPis pis) {
		this.CaracteresPis.set( pis );
	}

    public Integer getCaracteresPisInteger() {
        return CaracteresPis.get().ordinal();
    }

    /**
     * Overload of setCaracteresPis that takes the ordinal, e.g. 1 selects DOZE_CARACTERES; values
     * outside 0..1 throw.
     */
    public void setCaracteresPis(Integer caracteresPis) {
        this.CaracteresPis.set( REPCaracteresPis.values()[caracteresPis.intValue()] );
    }

	public RepTipoTipo getRepTipo() {
		return this.RepTipo.get();
	}
	
	public void setRepTipo(RepTipoTipo tipo) {
		this.RepTipo.set( tipo );
	}

	public String getRepTipoStr() {
		return this.RepTipo.get().toString();
	}

	public Integer getRepTipoInteger() {
		return this.RepTipo.get().ordinal();
	}
	
	/**
	 * Same ordinal lookup as the other Integer setters, without catching a bad index.
	 */
	public void setRepTipoInteger(Integer repTipo) {
		this.RepTipo.set( RepTipoTipo.values()[ repTipo ] );
	}

	public String getSerial() {
		return this.Serial.get();
	}
	
	public void setSerial(String serial) {
		this.Serial.set( serial );
	}

    public Boolean getMobileCapturaGps() {
        return this.MobileCapturaGps.get();
    }

    public void setMobileCapturaGps(Boolean mobile_captura_gps) {
        this.MobileCapturaGps.set( mobile_captura_gps );
    }

    public Boolean getMobileBatidaSenha() {
        return this.MobileBatidaSenha.get();
    }

    public void setMobileBatidaSenha(Boolean mobile_batida_senha) {
        this.MobileBatidaSenha.set( mobile_batida_senha );
    }
	
    public Boolean getMobileBatidaReconFacial() {
        return this.MobileBatidaReconFacial.get();
    }

    public void setMobileBatidaReconFacial(Boolean mobile_batida_recon_facial) {
        this.MobileBatidaReconFacial.set( mobile_batida_recon_facial );
    }

    public Boolean getMobileEfeitoSonoro() {
        return this.MobileEfeitoSonoro.get();
    }

    public void setMobileEfeitoSonoro(Boolean mobile_efeito_sonoro) {
        this.MobileEfeitoSonoro.set( mobile_efeito_sonoro );
    }

    public Boolean getMobileBatidaNFC() {
        return this.MobileBatidaNFC.get();
    }

    public void setMobileBatidaNFC(Boolean mobile_batida_nfc) {
        this.MobileBatidaNFC.set( mobile_batida_nfc );
    }

    public Boolean getMobileBatidaDigital() {
        return this.MobileBatidaDigital.get();
    }

    public void setMobileBatidaDigital(Boolean mobile_batida_digital) {
        this.MobileBatidaDigital.set( mobile_batida_digital );
    }

    public Boolean getMobileCapturaSelf() {
        return this.MobileCapturaSelf.get();
    }

    public void setMobileCapturaSelf(Boolean mobile_captura_self) {
        this.MobileCapturaSelf.set( mobile_captura_self );
    }

    public Boolean getMobileImprime() {
        return this.MobileImprime.get();
    }

    public void setMobileImprime(Boolean mobile_imprime) {
        this.MobileImprime.set( mobile_imprime );
    }
	
    public Boolean getMobileEmailConfirmacao() {
        return this.MobileEmailConfirmacao.get();
    }

    public void setMobileEmailConfirmacao(Boolean mobile_email_confirmacao) {
        this.MobileEmailConfirmacao.set( mobile_email_confirmacao );
    }

	public Integer getTipoCom() {
		return this.TipoCom.get();
	}

	public void setTipoCom(Integer tipo_com) {
		this.TipoCom.set( tipo_com );
	}
	
    public Email getEmailConfig() {
        return EmailConfig.get();
    }

    public void setEmailConfig(Email emailConfig) {
        this.EmailConfig.set(emailConfig);
    }

    /**
     * Maps a missing object or id 0 to null, matching getEmpresaInteger.
     */
    public Integer getEmailConfigInteger() {
        if (EmailConfig.get() == null || EmailConfig.get().getId() == 0)
            return null;

        return EmailConfig.get().getId();
    }

    /**
     * Loads the referenced row into the existing object; any exception is only printed, so a
     * failed load leaves the object in whatever state LoadDB left it and the caller is not told.
     */
    public void setEmailConfigInteger(Integer idEmailConfig) {
        try {
            EmailConfig.get().LoadDB(idEmailConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CadastroPontoEmpresa getEmpresa() {
        return Empresa.get();
    }

    public void setEmpresa(CadastroPontoEmpresa empresa) {
        this.Empresa.set(empresa);
    }

    public CadastroPontoEndereco getEndPrestacaoServico() {
        return EndPrestacaoServico.get();
    }

    public void setEndPrestacaoServico(CadastroPontoEndereco endPrestacaoServico) {
        this.EndPrestacaoServico.set( endPrestacaoServico );
    }

    public Integer getEndPrestacaoServicoInteger() {
        if (EndPrestacaoServico.get() == null || EndPrestacaoServico.get().getId() == 0)
            return null;

        return EndPrestacaoServico.get().getId();
    }

    /**
     * Also used by setEmpresaInteger with null to clear the address; errors are printed and not
     * rethrown.
     */
    public void setEndPrestacaoServicoInteger(Integer idEndPrestacaoServico) {
        try {
            EndPrestacaoServico.get().LoadDB(idEndPrestacaoServico);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RepFusoHorario getFusoHorario() {
		return FusoHorario.get();
	}

	public Integer getFusoHorarioInteger() {
		return FusoHorario.get().ordinal();
	}

	/**
	 * Only this Integer setter couples the zone with daylight saving and the listener;
	 * setFusoHorario with an enum just stores the value.
	 */
	public void setFusoHorarioInteger(Integer fusoHorario) {
		FusoHorario.set( RepFusoHorario.values()[fusoHorario] );

		boolean alterar_horario = false;
		// Index 0 (AUTOMATICO) leaves alterar_horario false; indices 1 to 4 are fixed zones and
		// set it true.
		if (FusoHorario.get() != RepFusoHorario.AUTOMATICO)
			alterar_horario = true;

		// With the automatic zone the daylight-saving flag is forced off, so a stale true from a
		// previous fixed zone is not kept; a fixed zone leaves the flag unchanged.
		if (!alterar_horario)
			setHorarioVerao(false);

		// The listener is called after both fields are updated, so it sees the final state; e.g.
		// index 2 stores BRASILIA, keeps HorarioVerao and passes true.
		if (this.onChangeFusoHorario != null) {
			this.onChangeFusoHorario.onChangeFusoHorario( Boolean.valueOf(alterar_horario) );
		}
	}
	
	public RepTempoContador getMobileTempoContador() {
		return MobileTempoContador.get();
	}

	public void setMobileTempoContador(RepTempoContador tempo) {
		this.MobileTempoContador.set( tempo );
	}

	/**
	 * Because of the reversed declaration order, the default TMP_0 returns 5 here, not 0.
	 */
	public Integer getMobileTempoContadorInteger() {
		return MobileTempoContador.get().ordinal();
	}

	/**
	 * Unlike setModoInteger, a bad index or null is caught and printed, leaving the previous value
	 * in place.
	 */
	public void setMobileTempoContadorInteger(Integer tempo) {
		try {
			MobileTempoContador.set( RepTempoContador.values()[tempo] );
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public RepModoVerificacao getMobileModoVerificacao() {
		return MobileModoVerificacao.get();
	}

	public void setMobileModoVerificacao(RepModoVerificacao modoVerificacao) {
		this.MobileModoVerificacao.set( modoVerificacao );
	}

	public Integer getMobileModoVerificacaoInteger() {
		return MobileModoVerificacao.get().ordinal();
	}

	/**
	 * Same tolerant lookup: 0 is CRITERIOSA, 1 NORMAL, 2 BAIXA, and anything else keeps the
	 * current value.
	 */
	public void setMobileModoVerificacaoInteger(Integer modoVerificacao) {
		try {
			MobileModoVerificacao.set( RepModoVerificacao.values()[modoVerificacao] );
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public RepModeloReconFacial getMobileModeloReconFacial() {
		return MobileModeloReconFacial.get();
	}

	public void setMobileModeloReconFacial(RepModeloReconFacial modelo) {
		this.MobileModeloReconFacial.set( modelo );
	}

	public Integer getMobileModeloReconFacialInteger() {
		return MobileModeloReconFacial.get().ordinal();
	}

	/**
	 * 0 selects FACENET512 and 1 InsightFace; other values are caught and ignored.
	 */
	public void setMobileModeloReconFacialInteger(Integer modelo) {
		try {
			MobileModeloReconFacial.set( RepModeloReconFacial.values()[modelo] );
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setFusoHorario(RepFusoHorario fusoHorario) {
		FusoHorario.set( fusoHorario );
    }

	public Boolean getHorarioVerao() {
		return HorarioVerao.get();
	}

	public void setHorarioVerao(Boolean horarioVerao) {
		HorarioVerao.set(horarioVerao);
	}

	/**
	 * The base defaults run first, and the values set afterwards take precedence over whatever the
	 * base method assigns.
	 */
	@Override
	public void SetDefault() {
		super.SetDefault();

		// The serial comes from the device through InfoUtility and the application context, so
		// SetDefault needs that context to be available.
		Serial.set( new InfoUtility( ApplicationContext.get() ).getDeviceSerieNumber() );

		// These match the field initializers, so a record reset with SetDefault ends with the same
		// mobile options as a newly built one.
		RepTipo.set(RepTipoTipo.MOBILE);
		MobileEfeitoSonoro.set(true);
		MobileTempoContador.set(RepTempoContador.TMP_0);
		MobileModoVerificacao.set(RepModoVerificacao.NORMAL);
		MobileModeloReconFacial.set(RepModeloReconFacial.InsightFace);
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one, and passing null turns
	 * notification off.
	 */
	public void setOnChangeFusoHorario(Repn.OnChangeFusoHorario onChangeFusoHorario) {
		this.onChangeFusoHorario = onChangeFusoHorario;
	}

}
