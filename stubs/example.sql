-- Example for the Oracle stand-in: the two tables that JpaMapper.main maps, and their rows.

create table timagenes (
  id number(10) not null,
  nombre varchar2(60) not null,
  tipo char(3),
  datos blob,
  alta date,
  versioncontrol number(10) not null,
  constraint pk_timagenes primary key (id)
);
comment on column timagenes.nombre is 'Nombre de la imagen';

create table timagenesid (
  imagen number(10) not null,
  idioma char(2) not null,
  descripcion varchar2(200),
  constraint pk_timagenesid primary key (imagen, idioma),
  constraint fk_timagenesid_imagen foreign key (imagen) references timagenes (id)
);

insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TIMAGENES', 'Enes', 'imag', 'imagenes', '1', '0');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TIMAGENESID', 'Enesid', 'imag', 'imagenes', '0', '0');
insert into tcampos (fk, detail, refe, make) values ('FK_TIMAGENESID_IMAGEN', 'idiomas', 'TIMAGENESID', '1');
