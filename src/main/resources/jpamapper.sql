-- The project's own metadata tables, read beside the Oracle dictionary.

-- Tables registered for generation (model.Entity); flags hold '1' for on.
create table entity (
  tname varchar2(30) not null,
  entity varchar2(60) not null,
  pac varchar2(60) not null,
  project varchar2(60) not null,
  optimisticlocking char(1) default '0' not null,
  createreferences char(1) default '0' not null,
  history char(1),
  javaextends varchar2(200),
  javaimplements varchar2(200),
  constraint pk_entity primary key (tname, entity, pac)
);

-- Reference field written for each foreign key (ColumnMapper).
create table ffields (
  fk varchar2(30) not null,
  field varchar2(60) not null,
  constraint pk_ffields primary key (fk, field)
);

-- Detail list field written in the master entity for each foreign key with make '1' (RelationshipMapper).
create table tcampos (
  fk varchar2(30) not null,
  detail varchar2(60) not null,
  refe varchar2(30) not null,
  make char(1) default '0' not null,
  constraint pk_tcampos primary key (fk)
);

-- Columns of the tables and views that the dictionary can't describe: those named V..., and keys of views.
create table tcamposconsultablesid (
  tablabase varchar2(30) not null,
  campobase varchar2(30) not null,
  tipodatobase varchar2(30) not null,
  longitud number(5),
  decimales number(3),
  mandatorio char(1) default '0' not null,
  primarykey number(2) default 0 not null,
  constraint pk_tcamposconsultablesid primary key (tablabase, campobase)
);
