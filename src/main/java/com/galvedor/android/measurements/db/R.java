package com.galvedor.android.measurements.db;

public final class R {
    private R() {
    }
    
    public static final class attr {
        private attr() {
        }
        
        public static final int affixingView = 0x7F040022;
        public static final int anchorView = 0x7F04002B;
    }
    
    public static final class plurals {
        private plurals() {
        }
        
        public static final int joda_time_android_abbrev_in_num_days = 0x7F0D0001;
        
        public static final int joda_time_android_abbrev_in_num_hours = 0x7F0D0002;
        
        public static final int joda_time_android_abbrev_in_num_minutes = 0x7F0D0003;
        
        public static final int joda_time_android_abbrev_in_num_seconds = 0x7F0D0004;
        
        public static final int joda_time_android_abbrev_num_days_ago = 0x7F0D0005;
        
        public static final int joda_time_android_abbrev_num_hours_ago = 0x7F0D0006;
        
        public static final int joda_time_android_abbrev_num_minutes_ago = 0x7F0D0007;
        
        public static final int joda_time_android_abbrev_num_seconds_ago = 0x7F0D0008;
        
        public static final int joda_time_android_duration_hours = 0x7F0D0009;
        
        public static final int joda_time_android_duration_minutes = 0x7F0D000A;
        
        public static final int joda_time_android_duration_seconds = 0x7F0D000B;
        
        public static final int joda_time_android_in_num_days = 0x7F0D000C;
        
        public static final int joda_time_android_in_num_hours = 0x7F0D000D;
        
        public static final int joda_time_android_in_num_minutes = 0x7F0D000E;
        
        public static final int joda_time_android_in_num_seconds = 0x7F0D000F;
        
        public static final int joda_time_android_num_days_ago = 0x7F0D0010;
        
        public static final int joda_time_android_num_hours_ago = 0x7F0D0011;
        
        public static final int joda_time_android_num_minutes_ago = 0x7F0D0012;
        
        public static final int joda_time_android_num_seconds_ago = 0x7F0D0013;
    }
    
    public static final class raw {
        private raw() {
        }
        
        public static final int joda_time_android_tzdata_africa_abidjan = 0x7F0E0001;
        
        public static final int joda_time_android_tzdata_africa_accra = 0x7F0E0002;
        
        public static final int joda_time_android_tzdata_africa_addis_ababa = 0x7F0E0003;
        
        public static final int joda_time_android_tzdata_africa_algiers = 0x7F0E0004;
        
        public static final int joda_time_android_tzdata_africa_asmara = 0x7F0E0005;
        
        public static final int joda_time_android_tzdata_africa_asmera = 0x7F0E0006;
        
        public static final int joda_time_android_tzdata_africa_bamako = 0x7F0E0007;
        
        public static final int joda_time_android_tzdata_africa_bangui = 0x7F0E0008;
        
        public static final int joda_time_android_tzdata_africa_banjul = 0x7F0E0009;
        
        public static final int joda_time_android_tzdata_africa_bissau = 0x7F0E000A;
        
        public static final int joda_time_android_tzdata_africa_blantyre = 0x7F0E000B;
        
        public static final int joda_time_android_tzdata_africa_brazzaville = 0x7F0E000C;
        
        public static final int joda_time_android_tzdata_africa_bujumbura = 0x7F0E000D;
        
        public static final int joda_time_android_tzdata_africa_cairo = 0x7F0E000E;
        
        public static final int joda_time_android_tzdata_africa_casablanca = 0x7F0E000F;
        
        public static final int joda_time_android_tzdata_africa_ceuta = 0x7F0E0010;
        
        public static final int joda_time_android_tzdata_africa_conakry = 0x7F0E0011;
        
        public static final int joda_time_android_tzdata_africa_dakar = 0x7F0E0012;
        
        public static final int joda_time_android_tzdata_africa_dar_es_salaam = 0x7F0E0013;
        
        public static final int joda_time_android_tzdata_africa_djibouti = 0x7F0E0014;
        
        public static final int joda_time_android_tzdata_africa_douala = 0x7F0E0015;
        
        public static final int joda_time_android_tzdata_africa_el_aaiun = 0x7F0E0016;
        
        public static final int joda_time_android_tzdata_africa_freetown = 0x7F0E0017;
        
        public static final int joda_time_android_tzdata_africa_gaborone = 0x7F0E0018;
        
        public static final int joda_time_android_tzdata_africa_harare = 0x7F0E0019;
        
        public static final int joda_time_android_tzdata_africa_johannesburg = 0x7F0E001A;
        
        public static final int joda_time_android_tzdata_africa_juba = 0x7F0E001B;
        
        public static final int joda_time_android_tzdata_africa_kampala = 0x7F0E001C;
        
        public static final int joda_time_android_tzdata_africa_khartoum = 0x7F0E001D;
        
        public static final int joda_time_android_tzdata_africa_kigali = 0x7F0E001E;
        
        public static final int joda_time_android_tzdata_africa_kinshasa = 0x7F0E001F;
        
        public static final int joda_time_android_tzdata_africa_lagos = 0x7F0E0020;
        
        public static final int joda_time_android_tzdata_africa_libreville = 0x7F0E0021;
        
        public static final int joda_time_android_tzdata_africa_lome = 0x7F0E0022;
        
        public static final int joda_time_android_tzdata_africa_luanda = 0x7F0E0023;
        
        public static final int joda_time_android_tzdata_africa_lubumbashi = 0x7F0E0024;
        
        public static final int joda_time_android_tzdata_africa_lusaka = 0x7F0E0025;
        
        public static final int joda_time_android_tzdata_africa_malabo = 0x7F0E0026;
        
        public static final int joda_time_android_tzdata_africa_maputo = 0x7F0E0027;
        
        public static final int joda_time_android_tzdata_africa_maseru = 0x7F0E0028;
        
        public static final int joda_time_android_tzdata_africa_mbabane = 0x7F0E0029;
        
        public static final int joda_time_android_tzdata_africa_mogadishu = 0x7F0E002A;
        
        public static final int joda_time_android_tzdata_africa_monrovia = 0x7F0E002B;
        
        public static final int joda_time_android_tzdata_africa_nairobi = 0x7F0E002C;
        
        public static final int joda_time_android_tzdata_africa_ndjamena = 0x7F0E002D;
        
        public static final int joda_time_android_tzdata_africa_niamey = 0x7F0E002E;
        
        public static final int joda_time_android_tzdata_africa_nouakchott = 0x7F0E002F;
        
        public static final int joda_time_android_tzdata_africa_ouagadougou = 0x7F0E0030;
        
        public static final int joda_time_android_tzdata_africa_porto_novo = 0x7F0E0031;
        
        public static final int joda_time_android_tzdata_africa_sao_tome = 0x7F0E0032;
        
        public static final int joda_time_android_tzdata_africa_timbuktu = 0x7F0E0033;
        
        public static final int joda_time_android_tzdata_africa_tripoli = 0x7F0E0034;
        
        public static final int joda_time_android_tzdata_africa_tunis = 0x7F0E0035;
        
        public static final int joda_time_android_tzdata_africa_windhoek = 0x7F0E0036;
        
        public static final int joda_time_android_tzdata_america_adak = 0x7F0E0037;
        
        public static final int joda_time_android_tzdata_america_anchorage = 0x7F0E0038;
        
        public static final int joda_time_android_tzdata_america_anguilla = 0x7F0E0039;
        
        public static final int joda_time_android_tzdata_america_antigua = 0x7F0E003A;
        
        public static final int joda_time_android_tzdata_america_araguaina = 0x7F0E003B;
        
        public static final int joda_time_android_tzdata_america_argentina_buenos_aires = 0x7F0E003C;
        
        public static final int joda_time_android_tzdata_america_argentina_catamarca = 0x7F0E003D;
        
        public static final int joda_time_android_tzdata_america_argentina_comodrivadavia = 0x7F0E003E;
        
        public static final int joda_time_android_tzdata_america_argentina_cordoba = 0x7F0E003F;
        
        public static final int joda_time_android_tzdata_america_argentina_jujuy = 0x7F0E0040;
        
        public static final int joda_time_android_tzdata_america_argentina_la_rioja = 0x7F0E0041;
        
        public static final int joda_time_android_tzdata_america_argentina_mendoza = 0x7F0E0042;
        
        public static final int joda_time_android_tzdata_america_argentina_rio_gallegos = 0x7F0E0043;
        
        public static final int joda_time_android_tzdata_america_argentina_salta = 0x7F0E0044;
        
        public static final int joda_time_android_tzdata_america_argentina_san_juan = 0x7F0E0045;
        
        public static final int joda_time_android_tzdata_america_argentina_san_luis = 0x7F0E0046;
        
        public static final int joda_time_android_tzdata_america_argentina_tucuman = 0x7F0E0047;
        
        public static final int joda_time_android_tzdata_america_argentina_ushuaia = 0x7F0E0048;
        
        public static final int joda_time_android_tzdata_america_aruba = 0x7F0E0049;
        
        public static final int joda_time_android_tzdata_america_asuncion = 0x7F0E004A;
        
        public static final int joda_time_android_tzdata_america_atikokan = 0x7F0E004B;
        
        public static final int joda_time_android_tzdata_america_bahia = 0x7F0E004C;
        
        public static final int joda_time_android_tzdata_america_bahia_banderas = 0x7F0E004D;
        
        public static final int joda_time_android_tzdata_america_barbados = 0x7F0E004E;
        
        public static final int joda_time_android_tzdata_america_belem = 0x7F0E004F;
        
        public static final int joda_time_android_tzdata_america_belize = 0x7F0E0050;
        
        public static final int joda_time_android_tzdata_america_blanc_sablon = 0x7F0E0051;
        
        public static final int joda_time_android_tzdata_america_boa_vista = 0x7F0E0052;
        
        public static final int joda_time_android_tzdata_america_bogota = 0x7F0E0053;
        
        public static final int joda_time_android_tzdata_america_boise = 0x7F0E0054;
        
        public static final int joda_time_android_tzdata_america_cambridge_bay = 0x7F0E0055;
        
        public static final int joda_time_android_tzdata_america_campo_grande = 0x7F0E0056;
        
        public static final int joda_time_android_tzdata_america_cancun = 0x7F0E0057;
        
        public static final int joda_time_android_tzdata_america_caracas = 0x7F0E0058;
        
        public static final int joda_time_android_tzdata_america_cayenne = 0x7F0E0059;
        
        public static final int joda_time_android_tzdata_america_cayman = 0x7F0E005A;
        
        public static final int joda_time_android_tzdata_america_chicago = 0x7F0E005B;
        
        public static final int joda_time_android_tzdata_america_chihuahua = 0x7F0E005C;
        
        public static final int joda_time_android_tzdata_america_coral_harbour = 0x7F0E005D;
        
        public static final int joda_time_android_tzdata_america_costa_rica = 0x7F0E005E;
        
        public static final int joda_time_android_tzdata_america_creston = 0x7F0E005F;
        
        public static final int joda_time_android_tzdata_america_cuiaba = 0x7F0E0060;
        
        public static final int joda_time_android_tzdata_america_curacao = 0x7F0E0061;
        
        public static final int joda_time_android_tzdata_america_danmarkshavn = 0x7F0E0062;
        
        public static final int joda_time_android_tzdata_america_dawson = 0x7F0E0063;
        
        public static final int joda_time_android_tzdata_america_dawson_creek = 0x7F0E0064;
        
        public static final int joda_time_android_tzdata_america_denver = 0x7F0E0065;
        
        public static final int joda_time_android_tzdata_america_detroit = 0x7F0E0066;
        
        public static final int joda_time_android_tzdata_america_dominica = 0x7F0E0067;
        
        public static final int joda_time_android_tzdata_america_edmonton = 0x7F0E0068;
        
        public static final int joda_time_android_tzdata_america_eirunepe = 0x7F0E0069;
        
        public static final int joda_time_android_tzdata_america_el_salvador = 0x7F0E006A;
        
        public static final int joda_time_android_tzdata_america_ensenada = 0x7F0E006B;
        
        public static final int joda_time_android_tzdata_america_fortaleza = 0x7F0E006C;
        
        public static final int joda_time_android_tzdata_america_glace_bay = 0x7F0E006D;
        
        public static final int joda_time_android_tzdata_america_godthab = 0x7F0E006E;
        
        public static final int joda_time_android_tzdata_america_goose_bay = 0x7F0E006F;
        
        public static final int joda_time_android_tzdata_america_grand_turk = 0x7F0E0070;
        
        public static final int joda_time_android_tzdata_america_grenada = 0x7F0E0071;
        
        public static final int joda_time_android_tzdata_america_guadeloupe = 0x7F0E0072;
        
        public static final int joda_time_android_tzdata_america_guatemala = 0x7F0E0073;
        
        public static final int joda_time_android_tzdata_america_guayaquil = 0x7F0E0074;
        
        public static final int joda_time_android_tzdata_america_guyana = 0x7F0E0075;
        
        public static final int joda_time_android_tzdata_america_halifax = 0x7F0E0076;
        
        public static final int joda_time_android_tzdata_america_havana = 0x7F0E0077;
        
        public static final int joda_time_android_tzdata_america_hermosillo = 0x7F0E0078;
        
        public static final int joda_time_android_tzdata_america_indiana_indianapolis = 0x7F0E0079;
        
        public static final int joda_time_android_tzdata_america_indiana_knox = 0x7F0E007A;
        
        public static final int joda_time_android_tzdata_america_indiana_marengo = 0x7F0E007B;
        
        public static final int joda_time_android_tzdata_america_indiana_petersburg = 0x7F0E007C;
        
        public static final int joda_time_android_tzdata_america_indiana_tell_city = 0x7F0E007D;
        
        public static final int joda_time_android_tzdata_america_indiana_vevay = 0x7F0E007E;
        
        public static final int joda_time_android_tzdata_america_indiana_vincennes = 0x7F0E007F;
        
        public static final int joda_time_android_tzdata_america_indiana_winamac = 0x7F0E0080;
        
        public static final int joda_time_android_tzdata_america_inuvik = 0x7F0E0081;
        
        public static final int joda_time_android_tzdata_america_iqaluit = 0x7F0E0082;
        
        public static final int joda_time_android_tzdata_america_jamaica = 0x7F0E0083;
        
        public static final int joda_time_android_tzdata_america_juneau = 0x7F0E0084;
        
        public static final int joda_time_android_tzdata_america_kentucky_louisville = 0x7F0E0085;
        
        public static final int joda_time_android_tzdata_america_kentucky_monticello = 0x7F0E0086;
        
        public static final int joda_time_android_tzdata_america_kralendijk = 0x7F0E0087;
        
        public static final int joda_time_android_tzdata_america_la_paz = 0x7F0E0088;
        
        public static final int joda_time_android_tzdata_america_lima = 0x7F0E0089;
        
        public static final int joda_time_android_tzdata_america_los_angeles = 0x7F0E008A;
        
        public static final int joda_time_android_tzdata_america_lower_princes = 0x7F0E008B;
        
        public static final int joda_time_android_tzdata_america_maceio = 0x7F0E008C;
        
        public static final int joda_time_android_tzdata_america_managua = 0x7F0E008D;
        
        public static final int joda_time_android_tzdata_america_manaus = 0x7F0E008E;
        
        public static final int joda_time_android_tzdata_america_marigot = 0x7F0E008F;
        
        public static final int joda_time_android_tzdata_america_martinique = 0x7F0E0090;
        
        public static final int joda_time_android_tzdata_america_matamoros = 0x7F0E0091;
        
        public static final int joda_time_android_tzdata_america_mazatlan = 0x7F0E0092;
        
        public static final int joda_time_android_tzdata_america_menominee = 0x7F0E0093;
        
        public static final int joda_time_android_tzdata_america_merida = 0x7F0E0094;
        
        public static final int joda_time_android_tzdata_america_metlakatla = 0x7F0E0095;
        
        public static final int joda_time_android_tzdata_america_mexico_city = 0x7F0E0096;
        
        public static final int joda_time_android_tzdata_america_miquelon = 0x7F0E0097;
        
        public static final int joda_time_android_tzdata_america_moncton = 0x7F0E0098;
        
        public static final int joda_time_android_tzdata_america_monterrey = 0x7F0E0099;
        
        public static final int joda_time_android_tzdata_america_montevideo = 0x7F0E009A;
        
        public static final int joda_time_android_tzdata_america_montreal = 0x7F0E009B;
        
        public static final int joda_time_android_tzdata_america_montserrat = 0x7F0E009C;
        
        public static final int joda_time_android_tzdata_america_nassau = 0x7F0E009D;
        
        public static final int joda_time_android_tzdata_america_new_york = 0x7F0E009E;
        
        public static final int joda_time_android_tzdata_america_nipigon = 0x7F0E009F;
        
        public static final int joda_time_android_tzdata_america_nome = 0x7F0E00A0;
        
        public static final int joda_time_android_tzdata_america_noronha = 0x7F0E00A1;
        
        public static final int joda_time_android_tzdata_america_north_dakota_beulah = 0x7F0E00A2;
        
        public static final int joda_time_android_tzdata_america_north_dakota_center = 0x7F0E00A3;
        
        public static final int joda_time_android_tzdata_america_north_dakota_new_salem = 0x7F0E00A4;
        
        public static final int joda_time_android_tzdata_america_ojinaga = 0x7F0E00A5;
        
        public static final int joda_time_android_tzdata_america_panama = 0x7F0E00A6;
        
        public static final int joda_time_android_tzdata_america_pangnirtung = 0x7F0E00A7;
        
        public static final int joda_time_android_tzdata_america_paramaribo = 0x7F0E00A8;
        
        public static final int joda_time_android_tzdata_america_phoenix = 0x7F0E00A9;
        
        public static final int joda_time_android_tzdata_america_port_au_prince = 0x7F0E00AA;
        
        public static final int joda_time_android_tzdata_america_port_of_spain = 0x7F0E00AB;
        
        public static final int joda_time_android_tzdata_america_porto_velho = 0x7F0E00AC;
        
        public static final int joda_time_android_tzdata_america_puerto_rico = 0x7F0E00AD;
        
        public static final int joda_time_android_tzdata_america_rainy_river = 0x7F0E00AE;
        
        public static final int joda_time_android_tzdata_america_rankin_inlet = 0x7F0E00AF;
        
        public static final int joda_time_android_tzdata_america_recife = 0x7F0E00B0;
        
        public static final int joda_time_android_tzdata_america_regina = 0x7F0E00B1;
        
        public static final int joda_time_android_tzdata_america_resolute = 0x7F0E00B2;
        
        public static final int joda_time_android_tzdata_america_rio_branco = 0x7F0E00B3;
        
        public static final int joda_time_android_tzdata_america_rosario = 0x7F0E00B4;
        
        public static final int joda_time_android_tzdata_america_santa_isabel = 0x7F0E00B5;
        
        public static final int joda_time_android_tzdata_america_santarem = 0x7F0E00B6;
        
        public static final int joda_time_android_tzdata_america_santiago = 0x7F0E00B7;
        
        public static final int joda_time_android_tzdata_america_santo_domingo = 0x7F0E00B8;
        
        public static final int joda_time_android_tzdata_america_sao_paulo = 0x7F0E00B9;
        
        public static final int joda_time_android_tzdata_america_scoresbysund = 0x7F0E00BA;
        
        public static final int joda_time_android_tzdata_america_sitka = 0x7F0E00BB;
        
        public static final int joda_time_android_tzdata_america_st_barthelemy = 0x7F0E00BC;
        
        public static final int joda_time_android_tzdata_america_st_johns = 0x7F0E00BD;
        
        public static final int joda_time_android_tzdata_america_st_kitts = 0x7F0E00BE;
        
        public static final int joda_time_android_tzdata_america_st_lucia = 0x7F0E00BF;
        
        public static final int joda_time_android_tzdata_america_st_thomas = 0x7F0E00C0;
        
        public static final int joda_time_android_tzdata_america_st_vincent = 0x7F0E00C1;
        
        public static final int joda_time_android_tzdata_america_swift_current = 0x7F0E00C2;
        
        public static final int joda_time_android_tzdata_america_tegucigalpa = 0x7F0E00C3;
        
        public static final int joda_time_android_tzdata_america_thule = 0x7F0E00C4;
        
        public static final int joda_time_android_tzdata_america_thunder_bay = 0x7F0E00C5;
        
        public static final int joda_time_android_tzdata_america_tijuana = 0x7F0E00C6;
        
        public static final int joda_time_android_tzdata_america_toronto = 0x7F0E00C7;
        
        public static final int joda_time_android_tzdata_america_tortola = 0x7F0E00C8;
        
        public static final int joda_time_android_tzdata_america_vancouver = 0x7F0E00C9;
        
        public static final int joda_time_android_tzdata_america_whitehorse = 0x7F0E00CA;
        
        public static final int joda_time_android_tzdata_america_winnipeg = 0x7F0E00CB;
        
        public static final int joda_time_android_tzdata_america_yakutat = 0x7F0E00CC;
        
        public static final int joda_time_android_tzdata_america_yellowknife = 0x7F0E00CD;
        
        public static final int joda_time_android_tzdata_antarctica_casey = 0x7F0E00CE;
        
        public static final int joda_time_android_tzdata_antarctica_davis = 0x7F0E00CF;
        
        public static final int joda_time_android_tzdata_antarctica_dumontdurville = 0x7F0E00D0;
        
        public static final int joda_time_android_tzdata_antarctica_macquarie = 0x7F0E00D1;
        
        public static final int joda_time_android_tzdata_antarctica_mawson = 0x7F0E00D2;
        
        public static final int joda_time_android_tzdata_antarctica_mcmurdo = 0x7F0E00D3;
        
        public static final int joda_time_android_tzdata_antarctica_palmer = 0x7F0E00D4;
        
        public static final int joda_time_android_tzdata_antarctica_rothera = 0x7F0E00D5;
        
        public static final int joda_time_android_tzdata_antarctica_south_pole = 0x7F0E00D6;
        
        public static final int joda_time_android_tzdata_antarctica_syowa = 0x7F0E00D7;
        
        public static final int joda_time_android_tzdata_antarctica_troll = 0x7F0E00D8;
        
        public static final int joda_time_android_tzdata_antarctica_vostok = 0x7F0E00D9;
        
        public static final int joda_time_android_tzdata_asia_aden = 0x7F0E00DA;
        
        public static final int joda_time_android_tzdata_asia_almaty = 0x7F0E00DB;
        
        public static final int joda_time_android_tzdata_asia_amman = 0x7F0E00DC;
        
        public static final int joda_time_android_tzdata_asia_anadyr = 0x7F0E00DD;
        
        public static final int joda_time_android_tzdata_asia_aqtau = 0x7F0E00DE;
        
        public static final int joda_time_android_tzdata_asia_aqtobe = 0x7F0E00DF;
        
        public static final int joda_time_android_tzdata_asia_ashgabat = 0x7F0E00E0;
        
        public static final int joda_time_android_tzdata_asia_baghdad = 0x7F0E00E1;
        
        public static final int joda_time_android_tzdata_asia_bahrain = 0x7F0E00E2;
        
        public static final int joda_time_android_tzdata_asia_baku = 0x7F0E00E3;
        
        public static final int joda_time_android_tzdata_asia_bangkok = 0x7F0E00E4;
        
        public static final int joda_time_android_tzdata_asia_beirut = 0x7F0E00E5;
        
        public static final int joda_time_android_tzdata_asia_bishkek = 0x7F0E00E6;
        
        public static final int joda_time_android_tzdata_asia_brunei = 0x7F0E00E7;
        
        public static final int joda_time_android_tzdata_asia_chita = 0x7F0E00E8;
        
        public static final int joda_time_android_tzdata_asia_choibalsan = 0x7F0E00E9;
        
        public static final int joda_time_android_tzdata_asia_chongqing = 0x7F0E00EA;
        
        public static final int joda_time_android_tzdata_asia_chungking = 0x7F0E00EB;
        
        public static final int joda_time_android_tzdata_asia_colombo = 0x7F0E00EC;
        
        public static final int joda_time_android_tzdata_asia_damascus = 0x7F0E00ED;
        
        public static final int joda_time_android_tzdata_asia_dhaka = 0x7F0E00EE;
        
        public static final int joda_time_android_tzdata_asia_dili = 0x7F0E00EF;
        
        public static final int joda_time_android_tzdata_asia_dubai = 0x7F0E00F0;
        
        public static final int joda_time_android_tzdata_asia_dushanbe = 0x7F0E00F1;
        
        public static final int joda_time_android_tzdata_asia_gaza = 0x7F0E00F2;
        
        public static final int joda_time_android_tzdata_asia_hanoi = 0x7F0E00F3;
        
        public static final int joda_time_android_tzdata_asia_harbin = 0x7F0E00F4;
        
        public static final int joda_time_android_tzdata_asia_hebron = 0x7F0E00F5;
        
        public static final int joda_time_android_tzdata_asia_ho_chi_minh = 0x7F0E00F6;
        
        public static final int joda_time_android_tzdata_asia_hong_kong = 0x7F0E00F7;
        
        public static final int joda_time_android_tzdata_asia_hovd = 0x7F0E00F8;
        
        public static final int joda_time_android_tzdata_asia_irkutsk = 0x7F0E00F9;
        
        public static final int joda_time_android_tzdata_asia_istanbul = 0x7F0E00FA;
        
        public static final int joda_time_android_tzdata_asia_jakarta = 0x7F0E00FB;
        
        public static final int joda_time_android_tzdata_asia_jayapura = 0x7F0E00FC;
        
        public static final int joda_time_android_tzdata_asia_jerusalem = 0x7F0E00FD;
        
        public static final int joda_time_android_tzdata_asia_kabul = 0x7F0E00FE;
        
        public static final int joda_time_android_tzdata_asia_kamchatka = 0x7F0E00FF;
        
        public static final int joda_time_android_tzdata_asia_karachi = 0x7F0E0100;
        
        public static final int joda_time_android_tzdata_asia_kashgar = 0x7F0E0101;
        
        public static final int joda_time_android_tzdata_asia_kathmandu = 0x7F0E0102;
        
        public static final int joda_time_android_tzdata_asia_khandyga = 0x7F0E0103;
        
        public static final int joda_time_android_tzdata_asia_kolkata = 0x7F0E0104;
        
        public static final int joda_time_android_tzdata_asia_krasnoyarsk = 0x7F0E0105;
        
        public static final int joda_time_android_tzdata_asia_kuala_lumpur = 0x7F0E0106;
        
        public static final int joda_time_android_tzdata_asia_kuching = 0x7F0E0107;
        
        public static final int joda_time_android_tzdata_asia_kuwait = 0x7F0E0108;
        
        public static final int joda_time_android_tzdata_asia_macau = 0x7F0E0109;
        
        public static final int joda_time_android_tzdata_asia_magadan = 0x7F0E010A;
        
        public static final int joda_time_android_tzdata_asia_makassar = 0x7F0E010B;
        
        public static final int joda_time_android_tzdata_asia_manila = 0x7F0E010C;
        
        public static final int joda_time_android_tzdata_asia_muscat = 0x7F0E010D;
        
        public static final int joda_time_android_tzdata_asia_nicosia = 0x7F0E010E;
        
        public static final int joda_time_android_tzdata_asia_novokuznetsk = 0x7F0E010F;
        
        public static final int joda_time_android_tzdata_asia_novosibirsk = 0x7F0E0110;
        
        public static final int joda_time_android_tzdata_asia_omsk = 0x7F0E0111;
        
        public static final int joda_time_android_tzdata_asia_oral = 0x7F0E0112;
        
        public static final int joda_time_android_tzdata_asia_phnom_penh = 0x7F0E0113;
        
        public static final int joda_time_android_tzdata_asia_pontianak = 0x7F0E0114;
        
        public static final int joda_time_android_tzdata_asia_pyongyang = 0x7F0E0115;
        
        public static final int joda_time_android_tzdata_asia_qatar = 0x7F0E0116;
        
        public static final int joda_time_android_tzdata_asia_qyzylorda = 0x7F0E0117;
        
        public static final int joda_time_android_tzdata_asia_rangoon = 0x7F0E0118;
        
        public static final int joda_time_android_tzdata_asia_riyadh = 0x7F0E0119;
        
        public static final int joda_time_android_tzdata_asia_sakhalin = 0x7F0E011A;
        
        public static final int joda_time_android_tzdata_asia_samarkand = 0x7F0E011B;
        
        public static final int joda_time_android_tzdata_asia_seoul = 0x7F0E011C;
        
        public static final int joda_time_android_tzdata_asia_shanghai = 0x7F0E011D;
        
        public static final int joda_time_android_tzdata_asia_singapore = 0x7F0E011E;
        
        public static final int joda_time_android_tzdata_asia_srednekolymsk = 0x7F0E011F;
        
        public static final int joda_time_android_tzdata_asia_taipei = 0x7F0E0120;
        
        public static final int joda_time_android_tzdata_asia_tashkent = 0x7F0E0121;
        
        public static final int joda_time_android_tzdata_asia_tbilisi = 0x7F0E0122;
        
        public static final int joda_time_android_tzdata_asia_tehran = 0x7F0E0123;
        
        public static final int joda_time_android_tzdata_asia_tel_aviv = 0x7F0E0124;
        
        public static final int joda_time_android_tzdata_asia_thimphu = 0x7F0E0125;
        
        public static final int joda_time_android_tzdata_asia_tokyo = 0x7F0E0126;
        
        public static final int joda_time_android_tzdata_asia_ulaanbaatar = 0x7F0E0127;
        
        public static final int joda_time_android_tzdata_asia_urumqi = 0x7F0E0128;
        
        public static final int joda_time_android_tzdata_asia_ust_nera = 0x7F0E0129;
        
        public static final int joda_time_android_tzdata_asia_vientiane = 0x7F0E012A;
        
        public static final int joda_time_android_tzdata_asia_vladivostok = 0x7F0E012B;
        
        public static final int joda_time_android_tzdata_asia_yakutsk = 0x7F0E012C;
        
        public static final int joda_time_android_tzdata_asia_yekaterinburg = 0x7F0E012D;
        
        public static final int joda_time_android_tzdata_asia_yerevan = 0x7F0E012E;
        
        public static final int joda_time_android_tzdata_atlantic_azores = 0x7F0E012F;
        
        public static final int joda_time_android_tzdata_atlantic_bermuda = 0x7F0E0130;
        
        public static final int joda_time_android_tzdata_atlantic_canary = 0x7F0E0131;
        
        public static final int joda_time_android_tzdata_atlantic_cape_verde = 0x7F0E0132;
        
        public static final int joda_time_android_tzdata_atlantic_faroe = 0x7F0E0133;
        
        public static final int joda_time_android_tzdata_atlantic_jan_mayen = 0x7F0E0134;
        
        public static final int joda_time_android_tzdata_atlantic_madeira = 0x7F0E0135;
        
        public static final int joda_time_android_tzdata_atlantic_reykjavik = 0x7F0E0136;
        
        public static final int joda_time_android_tzdata_atlantic_south_georgia = 0x7F0E0137;
        
        public static final int joda_time_android_tzdata_atlantic_st_helena = 0x7F0E0138;
        
        public static final int joda_time_android_tzdata_atlantic_stanley = 0x7F0E0139;
        
        public static final int joda_time_android_tzdata_australia_adelaide = 0x7F0E013A;
        
        public static final int joda_time_android_tzdata_australia_brisbane = 0x7F0E013B;
        
        public static final int joda_time_android_tzdata_australia_broken_hill = 0x7F0E013C;
        
        public static final int joda_time_android_tzdata_australia_currie = 0x7F0E013D;
        
        public static final int joda_time_android_tzdata_australia_darwin = 0x7F0E013E;
        
        public static final int joda_time_android_tzdata_australia_eucla = 0x7F0E013F;
        
        public static final int joda_time_android_tzdata_australia_hobart = 0x7F0E0140;
        
        public static final int joda_time_android_tzdata_australia_lindeman = 0x7F0E0141;
        
        public static final int joda_time_android_tzdata_australia_lord_howe = 0x7F0E0142;
        
        public static final int joda_time_android_tzdata_australia_melbourne = 0x7F0E0143;
        
        public static final int joda_time_android_tzdata_australia_perth = 0x7F0E0144;
        
        public static final int joda_time_android_tzdata_australia_sydney = 0x7F0E0145;
        
        public static final int joda_time_android_tzdata_cet = 0x7F0E0146;
        
        public static final int joda_time_android_tzdata_cst6cdt = 0x7F0E0147;
        
        public static final int joda_time_android_tzdata_eet = 0x7F0E0148;
        
        public static final int joda_time_android_tzdata_est = 0x7F0E0149;
        
        public static final int joda_time_android_tzdata_est5edt = 0x7F0E014A;
        
        public static final int joda_time_android_tzdata_etc_gmt = 0x7F0E014B;
        
        public static final int joda_time_android_tzdata_etc_gmt_1 = 0x7F0E014C;
        
        public static final int joda_time_android_tzdata_etc_gmt_10 = 0x7F0E014D;
        
        public static final int joda_time_android_tzdata_etc_gmt_11 = 0x7F0E014E;
        
        public static final int joda_time_android_tzdata_etc_gmt_12 = 0x7F0E014F;
        
        public static final int joda_time_android_tzdata_etc_gmt_13 = 0x7F0E0150;
        
        public static final int joda_time_android_tzdata_etc_gmt_14 = 0x7F0E0151;
        
        public static final int joda_time_android_tzdata_etc_gmt_2 = 0x7F0E0152;
        
        public static final int joda_time_android_tzdata_etc_gmt_3 = 0x7F0E0153;
        
        public static final int joda_time_android_tzdata_etc_gmt_4 = 0x7F0E0154;
        
        public static final int joda_time_android_tzdata_etc_gmt_5 = 0x7F0E0155;
        
        public static final int joda_time_android_tzdata_etc_gmt_6 = 0x7F0E0156;
        
        public static final int joda_time_android_tzdata_etc_gmt_7 = 0x7F0E0157;
        
        public static final int joda_time_android_tzdata_etc_gmt_8 = 0x7F0E0158;
        
        public static final int joda_time_android_tzdata_etc_gmt_9 = 0x7F0E0159;
        
        public static final int joda_time_android_tzdata_etc_gmtplus1 = 0x7F0E015A;
        
        public static final int joda_time_android_tzdata_etc_gmtplus10 = 0x7F0E015B;
        
        public static final int joda_time_android_tzdata_etc_gmtplus11 = 0x7F0E015C;
        
        public static final int joda_time_android_tzdata_etc_gmtplus12 = 0x7F0E015D;
        
        public static final int joda_time_android_tzdata_etc_gmtplus2 = 0x7F0E015E;
        
        public static final int joda_time_android_tzdata_etc_gmtplus3 = 0x7F0E015F;
        
        public static final int joda_time_android_tzdata_etc_gmtplus4 = 0x7F0E0160;
        
        public static final int joda_time_android_tzdata_etc_gmtplus5 = 0x7F0E0161;
        
        public static final int joda_time_android_tzdata_etc_gmtplus6 = 0x7F0E0162;
        
        public static final int joda_time_android_tzdata_etc_gmtplus7 = 0x7F0E0163;
        
        public static final int joda_time_android_tzdata_etc_gmtplus8 = 0x7F0E0164;
        
        public static final int joda_time_android_tzdata_etc_gmtplus9 = 0x7F0E0165;
        
        public static final int joda_time_android_tzdata_etc_uct = 0x7F0E0166;
        
        public static final int joda_time_android_tzdata_etc_utc = 0x7F0E0167;
        
        public static final int joda_time_android_tzdata_europe_amsterdam = 0x7F0E0168;
        
        public static final int joda_time_android_tzdata_europe_andorra = 0x7F0E0169;
        
        public static final int joda_time_android_tzdata_europe_athens = 0x7F0E016A;
        
        public static final int joda_time_android_tzdata_europe_belfast = 0x7F0E016B;
        
        public static final int joda_time_android_tzdata_europe_belgrade = 0x7F0E016C;
        
        public static final int joda_time_android_tzdata_europe_berlin = 0x7F0E016D;
        
        public static final int joda_time_android_tzdata_europe_bratislava = 0x7F0E016E;
        
        public static final int joda_time_android_tzdata_europe_brussels = 0x7F0E016F;
        
        public static final int joda_time_android_tzdata_europe_bucharest = 0x7F0E0170;
        
        public static final int joda_time_android_tzdata_europe_budapest = 0x7F0E0171;
        
        public static final int joda_time_android_tzdata_europe_busingen = 0x7F0E0172;
        
        public static final int joda_time_android_tzdata_europe_chisinau = 0x7F0E0173;
        
        public static final int joda_time_android_tzdata_europe_copenhagen = 0x7F0E0174;
        
        public static final int joda_time_android_tzdata_europe_dublin = 0x7F0E0175;
        
        public static final int joda_time_android_tzdata_europe_gibraltar = 0x7F0E0176;
        
        public static final int joda_time_android_tzdata_europe_guernsey = 0x7F0E0177;
        
        public static final int joda_time_android_tzdata_europe_helsinki = 0x7F0E0178;
        
        public static final int joda_time_android_tzdata_europe_isle_of_man = 0x7F0E0179;
        
        public static final int joda_time_android_tzdata_europe_istanbul = 0x7F0E017A;
        
        public static final int joda_time_android_tzdata_europe_jersey = 0x7F0E017B;
        
        public static final int joda_time_android_tzdata_europe_kaliningrad = 0x7F0E017C;
        
        public static final int joda_time_android_tzdata_europe_kiev = 0x7F0E017D;
        
        public static final int joda_time_android_tzdata_europe_lisbon = 0x7F0E017E;
        
        public static final int joda_time_android_tzdata_europe_ljubljana = 0x7F0E017F;
        
        public static final int joda_time_android_tzdata_europe_london = 0x7F0E0180;
        
        public static final int joda_time_android_tzdata_europe_luxembourg = 0x7F0E0181;
        
        public static final int joda_time_android_tzdata_europe_madrid = 0x7F0E0182;
        
        public static final int joda_time_android_tzdata_europe_malta = 0x7F0E0183;
        
        public static final int joda_time_android_tzdata_europe_mariehamn = 0x7F0E0184;
        
        public static final int joda_time_android_tzdata_europe_minsk = 0x7F0E0185;
        
        public static final int joda_time_android_tzdata_europe_monaco = 0x7F0E0186;
        
        public static final int joda_time_android_tzdata_europe_moscow = 0x7F0E0187;
        
        public static final int joda_time_android_tzdata_europe_nicosia = 0x7F0E0188;
        
        public static final int joda_time_android_tzdata_europe_oslo = 0x7F0E0189;
        
        public static final int joda_time_android_tzdata_europe_paris = 0x7F0E018A;
        
        public static final int joda_time_android_tzdata_europe_podgorica = 0x7F0E018B;
        
        public static final int joda_time_android_tzdata_europe_prague = 0x7F0E018C;
        
        public static final int joda_time_android_tzdata_europe_riga = 0x7F0E018D;
        
        public static final int joda_time_android_tzdata_europe_rome = 0x7F0E018E;
        
        public static final int joda_time_android_tzdata_europe_samara = 0x7F0E018F;
        
        public static final int joda_time_android_tzdata_europe_san_marino = 0x7F0E0190;
        
        public static final int joda_time_android_tzdata_europe_sarajevo = 0x7F0E0191;
        
        public static final int joda_time_android_tzdata_europe_simferopol = 0x7F0E0192;
        
        public static final int joda_time_android_tzdata_europe_skopje = 0x7F0E0193;
        
        public static final int joda_time_android_tzdata_europe_sofia = 0x7F0E0194;
        
        public static final int joda_time_android_tzdata_europe_stockholm = 0x7F0E0195;
        
        public static final int joda_time_android_tzdata_europe_tallinn = 0x7F0E0196;
        
        public static final int joda_time_android_tzdata_europe_tirane = 0x7F0E0197;
        
        public static final int joda_time_android_tzdata_europe_tiraspol = 0x7F0E0198;
        
        public static final int joda_time_android_tzdata_europe_uzhgorod = 0x7F0E0199;
        
        public static final int joda_time_android_tzdata_europe_vaduz = 0x7F0E019A;
        
        public static final int joda_time_android_tzdata_europe_vatican = 0x7F0E019B;
        
        public static final int joda_time_android_tzdata_europe_vienna = 0x7F0E019C;
        
        public static final int joda_time_android_tzdata_europe_vilnius = 0x7F0E019D;
        
        public static final int joda_time_android_tzdata_europe_volgograd = 0x7F0E019E;
        
        public static final int joda_time_android_tzdata_europe_warsaw = 0x7F0E019F;
        
        public static final int joda_time_android_tzdata_europe_zagreb = 0x7F0E01A0;
        
        public static final int joda_time_android_tzdata_europe_zaporozhye = 0x7F0E01A1;
        
        public static final int joda_time_android_tzdata_europe_zurich = 0x7F0E01A2;
        
        public static final int joda_time_android_tzdata_hst = 0x7F0E01A3;
        
        public static final int joda_time_android_tzdata_indian_antananarivo = 0x7F0E01A4;
        
        public static final int joda_time_android_tzdata_indian_chagos = 0x7F0E01A5;
        
        public static final int joda_time_android_tzdata_indian_christmas = 0x7F0E01A6;
        
        public static final int joda_time_android_tzdata_indian_cocos = 0x7F0E01A7;
        
        public static final int joda_time_android_tzdata_indian_comoro = 0x7F0E01A8;
        
        public static final int joda_time_android_tzdata_indian_kerguelen = 0x7F0E01A9;
        
        public static final int joda_time_android_tzdata_indian_mahe = 0x7F0E01AA;
        
        public static final int joda_time_android_tzdata_indian_maldives = 0x7F0E01AB;
        
        public static final int joda_time_android_tzdata_indian_mauritius = 0x7F0E01AC;
        
        public static final int joda_time_android_tzdata_indian_mayotte = 0x7F0E01AD;
        
        public static final int joda_time_android_tzdata_indian_reunion = 0x7F0E01AE;
        
        public static final int joda_time_android_tzdata_met = 0x7F0E01AF;
        
        public static final int joda_time_android_tzdata_mst = 0x7F0E01B0;
        
        public static final int joda_time_android_tzdata_mst7mdt = 0x7F0E01B1;
        
        public static final int joda_time_android_tzdata_pacific_apia = 0x7F0E01B2;
        
        public static final int joda_time_android_tzdata_pacific_auckland = 0x7F0E01B3;
        
        public static final int joda_time_android_tzdata_pacific_bougainville = 0x7F0E01B4;
        
        public static final int joda_time_android_tzdata_pacific_chatham = 0x7F0E01B5;
        
        public static final int joda_time_android_tzdata_pacific_chuuk = 0x7F0E01B6;
        
        public static final int joda_time_android_tzdata_pacific_easter = 0x7F0E01B7;
        
        public static final int joda_time_android_tzdata_pacific_efate = 0x7F0E01B8;
        
        public static final int joda_time_android_tzdata_pacific_enderbury = 0x7F0E01B9;
        
        public static final int joda_time_android_tzdata_pacific_fakaofo = 0x7F0E01BA;
        
        public static final int joda_time_android_tzdata_pacific_fiji = 0x7F0E01BB;
        
        public static final int joda_time_android_tzdata_pacific_funafuti = 0x7F0E01BC;
        
        public static final int joda_time_android_tzdata_pacific_galapagos = 0x7F0E01BD;
        
        public static final int joda_time_android_tzdata_pacific_gambier = 0x7F0E01BE;
        
        public static final int joda_time_android_tzdata_pacific_guadalcanal = 0x7F0E01BF;
        
        public static final int joda_time_android_tzdata_pacific_guam = 0x7F0E01C0;
        
        public static final int joda_time_android_tzdata_pacific_honolulu = 0x7F0E01C1;
        
        public static final int joda_time_android_tzdata_pacific_johnston = 0x7F0E01C2;
        
        public static final int joda_time_android_tzdata_pacific_kiritimati = 0x7F0E01C3;
        
        public static final int joda_time_android_tzdata_pacific_kosrae = 0x7F0E01C4;
        
        public static final int joda_time_android_tzdata_pacific_kwajalein = 0x7F0E01C5;
        
        public static final int joda_time_android_tzdata_pacific_majuro = 0x7F0E01C6;
        
        public static final int joda_time_android_tzdata_pacific_marquesas = 0x7F0E01C7;
        
        public static final int joda_time_android_tzdata_pacific_midway = 0x7F0E01C8;
        
        public static final int joda_time_android_tzdata_pacific_nauru = 0x7F0E01C9;
        
        public static final int joda_time_android_tzdata_pacific_niue = 0x7F0E01CA;
        
        public static final int joda_time_android_tzdata_pacific_norfolk = 0x7F0E01CB;
        
        public static final int joda_time_android_tzdata_pacific_noumea = 0x7F0E01CC;
        
        public static final int joda_time_android_tzdata_pacific_pago_pago = 0x7F0E01CD;
        
        public static final int joda_time_android_tzdata_pacific_palau = 0x7F0E01CE;
        
        public static final int joda_time_android_tzdata_pacific_pitcairn = 0x7F0E01CF;
        
        public static final int joda_time_android_tzdata_pacific_pohnpei = 0x7F0E01D0;
        
        public static final int joda_time_android_tzdata_pacific_port_moresby = 0x7F0E01D1;
        
        public static final int joda_time_android_tzdata_pacific_rarotonga = 0x7F0E01D2;
        
        public static final int joda_time_android_tzdata_pacific_saipan = 0x7F0E01D3;
        
        public static final int joda_time_android_tzdata_pacific_tahiti = 0x7F0E01D4;
        
        public static final int joda_time_android_tzdata_pacific_tarawa = 0x7F0E01D5;
        
        public static final int joda_time_android_tzdata_pacific_tongatapu = 0x7F0E01D6;
        
        public static final int joda_time_android_tzdata_pacific_wake = 0x7F0E01D7;
        
        public static final int joda_time_android_tzdata_pacific_wallis = 0x7F0E01D8;
        
        public static final int joda_time_android_tzdata_pst8pdt = 0x7F0E01D9;
        
        public static final int joda_time_android_tzdata_wet = 0x7F0E01DA;
        
        public static final int joda_time_android_tzdata_zoneinfomap = 0x7F0E01DB;
    }
    
    public static final class string {
        private string() {
        }
        
        public static final int joda_time_android_date_time = 0x7F0F00A2;
        
        public static final int joda_time_android_preposition_for_date = 0x7F0F00A3;
        
        public static final int joda_time_android_preposition_for_time = 0x7F0F00A4;
        
        public static final int joda_time_android_relative_time = 0x7F0F00A5;
        
        public static final int label_measurement_details_breakdown_local = 0x7F0F00A9;
        
        public static final int label_measurement_details_breakdown_you = 0x7F0F00AA;
    }
    
    public static final class styleable {
        private styleable() {
        }
        
        public static final int[] AffixingScrollView = { 0x7f040022, 0x7f04002b };
        
        public static final int AffixingScrollView_affixingView = 0;
        
        public static final int AffixingScrollView_anchorView = 1;
    }
}
